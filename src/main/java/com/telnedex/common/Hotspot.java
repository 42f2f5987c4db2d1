package com.telnedex.common;

import java.io.Serializable;

/**
 * Hotspot
 * 
 * Basic structure for representing Hotspots
 */
public final class Hotspot implements Serializable {
	
	/** Support for the serialization/deserialization of the instances. */
    private static final long serialVersionUID = 1L;

	
    /**
     * Constructor
     * 
     * @param int id
     * @param String name
     * @param String category
     * @param String address
     * @param String city
     * @param String state
     * @param String country
     * @param String zipcode
     * @param int latitude
     * @param int longitude
     * @param String distance
     * @param String phoneNumber
     * @param String pricing
     * @param String webSite
     * @param String ssid
     * @param String source
     */
    public Hotspot(int id, String name, String category, String address, String city, String state, String country, String zipcode,
        int latitude, int longitude, String distance, String phoneNumber, String pricing, String webSite, String ssid, String source) {
        // Any field may be null, and equals, hashCode and toString all handle that. getQuality,
        // however, needs pricing and source to be non-null.
        mId = id;
        mName = name;
        mCategory = category;
        mAddress = address;
        mCity = city;
        mState = state;
        mCountry = country;
        mZipcode = zipcode;
        mLatitude = latitude;
        mLongitude = longitude;
        mDistance = distance;
        mPhoneNumber = phoneNumber;
        mPricing = pricing;
        mWebSite = webSite;
        mSSID = ssid;
        mSource = source;
    }
    
	/**
	 * Indicates whether other object is "equal to" this one
	 * 
	 * @param Object obj
	 * 
	 * @return boolean
	 */
    public final boolean equals(Object obj) {
        // Same reference is equal at once. The instanceof test also returns false for null, so no
        // separate null check is needed.
        if (this == obj) return true;
        if (!(obj instanceof Hotspot)) return false;
        Hotspot hotspot = (Hotspot) obj;
        // Each string clause is true when exactly one side is null, or when both are set and
        // differ. Two nulls count as equal. mDistance is not compared, so the same hotspot
        // reported at different distances from the client is still equal. hashCode leaves out the
        // same field and must stay in step with this list.
        if ((hotspot.mId != mId) ||
            ((hotspot.mName == null && mName != null) || (hotspot.mName != null && (mName == null || (hotspot.mName.equals(mName) == false)))) ||
            ((hotspot.mCategory == null && mCategory != null) || (hotspot.mCategory != null && (mCategory == null || (hotspot.mCategory.equals(mCategory) == false)))) ||
            ((hotspot.mAddress == null && mAddress != null) || (hotspot.mAddress != null && (mAddress == null || (hotspot.mAddress.equals(mAddress) == false)))) ||
            ((hotspot.mCity == null && mCity != null) || (hotspot.mCity != null && (mCity == null || (hotspot.mCity.equals(mCity) == false)))) ||
            ((hotspot.mState == null && mState != null) || (hotspot.mState != null && (mState == null || (hotspot.mState.equals(mState) == false)))) ||
            ((hotspot.mCountry == null && mCountry != null) || (hotspot.mCountry != null && (mCountry == null || (hotspot.mCountry.equals(mCountry) == false)))) ||
            ((hotspot.mZipcode == null && mZipcode != null) || (hotspot.mZipcode != null && (mZipcode == null || (hotspot.mZipcode.equals(mZipcode) == false)))) ||
            (hotspot.mLatitude != mLatitude) ||
            (hotspot.mLongitude != mLongitude) ||
            ((hotspot.mPhoneNumber == null && mPhoneNumber != null) || (hotspot.mPhoneNumber != null && (mPhoneNumber == null || (hotspot.mPhoneNumber.equals(mPhoneNumber) == false)))) ||
            ((hotspot.mPricing == null && mPricing != null) || (hotspot.mPricing != null && (mPricing == null || (hotspot.mPricing.equals(mPricing) == false)))) ||
            ((hotspot.mWebSite == null && mWebSite != null) || (hotspot.mWebSite != null && (mWebSite == null || (hotspot.mWebSite.equals(mWebSite) == false)))) ||
            ((hotspot.mSSID == null && mSSID != null) || (hotspot.mSSID != null && (mSSID == null || (hotspot.mSSID.equals(mSSID) == false)))) ||
            ((hotspot.mSource == null && mSource != null) || (hotspot.mSource != null && (mSource == null || (hotspot.mSource.equals(mSource) == false))))
            ) return false;
        return true;
    }
    
    /**
     * Returns an address of a hotspot
     * 
     * @return String
     */
    public final String getAddress() {
    	return mAddress;
    }
    
    /**
     * Returns a category a hotspot belongs to
     * 
     * @return String 
     */
    public final String getCategory() {
    	return mCategory;
    }
    
    /**
     * Returns a city where a hotspot located
     * 
     * @return String
     */
    public final String getCity() {
    	return mCity;
    }
    
    /**
     * Returns a country where a hotspot located
     * 
     * @return String
     */
    public final String getCountry() {
    	return mCountry;
    }
    
    /**
     * Returns a distance from a client point to a Hotspot
     * 
     * @return String
     */
    public final String getDistance() {
    	return mDistance;
    }
    
    /**
     * Returns the latitude of a Hotspot
     * 
     * @return int
     */
    public final int getLatitude() {
    	return mLatitude;
    }
    
    /**
     * Returns the Hotspot internal id
     * 
     * @return int
     */
    public final int getLocationId() {
    	return mId;
    }
    
    /**
     * Returns the longitude of a Hotspot
     * 
     * @return int
     */
    public final int getLongitude() {
    	return mLongitude;
    }
    
    /**
     * Returns a hotspot name
     * 
     * @return String
     */
    public final String getName() {
    	return mName;
    }
    
    /**
     * Returns a phone number at a hotspot
     * 
     * @return String
     */
    public final String getPhoneNumber() {
    	return mPhoneNumber;
    }
    
    /**
     * Returns a pricing for a hotspot
     * 
     * @return String
     */
    public final String getPricing() {
    	return mPricing;
    }
    
    /**
     * Returns a Hotspot quality
     * 
     * @return int
     */
    public final int getQuality() {
        // Both values must be non-null. A null pricing throws NullPointerException, and a null
        // source throws only when pricing matches "free".
        final String pricing = getPricing();
        final String provider = getSource();
        
        int quality;
        // This is a case-sensitive substring test: "free wifi" matches, while "Free" does not.
        if (pricing.contains("free")) {
        	// Exact, case-sensitive comparison, so "Telnedex" falls into the non-Telnedex branch.
        	if (provider.equals("telnedex")) {
        		quality = 2; // free Telnedex hotspot
        	} else {
        		quality = 3; // free non-Telnedex hotspot
        	}
        } else {
       	    quality = 1; // not free
       	}
        
        // The result is always 1 (not free), 2 (free and from "telnedex") or 3 (free, other source).
        return quality;
    }
		
    /**
     * Returns a SSID of a hotspot
     * 
     * @return String
     */
    public final String getSSID() {
    	return mSSID;
    }
    
    /**
     * Returns a source of a hotspot 
     * 
     * @return String
     */
    public final String getSource() {
    	return mSource;
    }
    
    /**
     * Returns a state where a hotspot located
     * 
     * @return String
     */
    public final String getState() {
    	return mState;
    }
    
    /**
     * Return a URL of the web site of a hotspot
     * 
     * @return String
     */
    public final String getWebSite() {
    	return mWebSite;
    }
    
    /**
     * Returns a zipcode of a place where a hotspot located
     * 
     * @return String
     */
    public final String getZipcode() {
    	return mZipcode;
    }
    
	/**
	 * Returns a hash code for this obj
	 * 
	 * @return int
	 */
    public final int hashCode() {
        // This uses the 17/31 scheme over the same fields as equals, mDistance excluded. A null
        // string adds 0. For example, the id step with mId 5 gives 31 * 17 + 5 = 532. Overflow
        // simply wraps, which is harmless for a hash.
        int result = 17;
        result = 31 * result + mId;
        result = 31 * result + (mName == null ? 0 : mName.hashCode()); result = 31 * result + (mCategory == null ? 0 : mCategory.hashCode()); 
        result = 31 * result + (mAddress == null ? 0 : mAddress.hashCode()); result = 31 * result + (mCity == null ? 0 : mCity.hashCode()); 
        result = 31 * result + (mState == null ? 0 : mState.hashCode()); result = 31 * result + (mCountry == null ? 0 : mCountry.hashCode()); 
        result = 31 * result + (mZipcode == null ? 0 : mZipcode.hashCode());
        result = 31 * result + mLatitude;
        result = 31 * result + mLongitude;
        result = 31 * result + (mPhoneNumber == null ? 0 : mPhoneNumber.hashCode()); result = 31 * result + (mPricing == null ? 0 : mPricing.hashCode());
        result = 31 * result + (mWebSite == null ? 0 : mWebSite.hashCode());
        result = 31 * result + (mSSID == null ? 0 : mSSID.hashCode()); result = 31 * result + (mSource == null ? 0 : mSource.hashCode());
        return result;
    }

	/**
	 * Returns string representation of the obj
	 * 
	 * @return String
	 */
    public final String toString() {
    	// Unlike equals and hashCode, this output includes mDistance.
    	return new StringBuffer().append("mId = ")
    	    .append(mId)
    	    .append(" mName = ")
    	    .append(mName)
    	    .append(" mCategory = ")
    	    .append(mCategory)
    	    .append(" mAddress = ")
    	    .append(mAddress)
    	    .append(" mCity = ")
    	    .append(mCity)
    	    .append(" mState = ")
    	    .append(mState)
    	    .append(" mCountry = ")
    	    .append(mCountry)
    	    .append(" mZipcode = ")
    	    .append(mZipcode)
    	    .append(" mLatitude = ")
    	    .append(mLatitude)
    	    .append(" mLongitude = ")
    	    .append(mLongitude)
    	    .append(" mDistance = ")
    	    .append(mDistance)
    	    .append(" mPhoneNumber = ")
    	    .append(mPhoneNumber)
    	    .append(" mPricing = ")
    	    .append(mPricing)
    	    .append(" mWebSite = ")
    	    .append(mWebSite)
    	    .append(" mSSID = ")
    	    .append(mSSID)
    	    .append(" mSource = ")
    	    .append(mSource)
    	    .toString();
    }

	/** LocationId */
	private final int mId;
	
	/** Name */
	private final String mName;
	
	/** Category */
	private final String mCategory;
    
	/** Address */
	private final String mAddress;
	
	/** City */
	private final String mCity;
	
	/** State */
	private final String mState;
	
	/** Country */
	private final String mCountry;
	
	/** Zip code */
	private final String mZipcode;
	
	/** Latitude */
	private final int mLatitude;
	
	/** Longitude */
	private final int mLongitude;
	
	/** Distance */
	private final String mDistance;

	/** Phone number */
	private final String mPhoneNumber;
	
	/** Pricing */
	private final String mPricing;
	
	/** Web site */
	private final String mWebSite;
	
	/** SSID */
	private final String mSSID;
	
	/** Source */
	private final String mSource;
}
