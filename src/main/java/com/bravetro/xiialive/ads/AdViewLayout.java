/*
 * Banner ad container. The constructor measures the screen once to pick a size class. The first
 * loadAd call builds a single banner and fills it with fixed publisher and ad-space ids, a
 * dimension taken from the size class, and targeting values (age, gender, location updates) from
 * the user profile. It then adds the banner centred at full width. Later calls do nothing while a
 * banner exists. The landing-page open and close callbacks start and end one timed analytics
 * event.
 */
package com.bravetro.xiialive.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.smaato.soma.BannerView;
import com.smaato.soma.AdSettings;
import com.smaato.soma.AdType;
import com.smaato.soma.BannerStateListener;
import com.smaato.soma.BaseView;
import com.smaato.soma.internal.requests.settings.UserSettings.Gender;
import com.bravetro.xiialive.common.AnalyticsEvents;
import com.bravetro.xiialive.common.UserProfile;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class AdViewLayout extends AdViewBase
  implements BannerStateListener
{
  private BannerView bannerView;
  
  Map<String, String> params = new HashMap<String, String>();
   
  private int adSize = 0;

  public AdViewLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    Display display = ((WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();       
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    // Pixels are converted to density-independent units, so a 1080x1920 px screen at density 3.0
    // becomes 360x640 and gets size class 0.
    float dw = (float)metrics.widthPixels / metrics.density;
    float dh = (float)metrics.heightPixels / metrics.density;
    
    // Both sides must meet the threshold, so orientation does not matter. An 800x1280 screen gives
    // 2, a 600x960 screen gives 1, and anything narrower than 468 on either side gives 0.
    if(dh >= 728f && dw >= 728f) {
        this.adSize = 2;
    } else if(dh >= 468f && dw >= 468f) {
        this.adSize = 1;
    } else {
        this.adSize = 0;
    }
 }

  @Override
  public final void loadAd(Activity activity)
  {      	
    if (this.bannerView == null) {
    	UserProfile config = UserProfile.getInstance();
    	
      BannerView bannerview = new BannerView(activity);
      bannerview.setBackgroundColor(0);
	  bannerview.addAdListener(new BannerAdListener(this));      
      bannerview.setBannerStateListener(this);
      bannerview.setAutoReloadFrequency(90);
      bannerview.setLocationUpdateEnabled(config.locationEnabled);                         
      
      AdSettings adSettings = bannerview.getAdSettings();
      adSettings.setPublisherId(923868381);      
      adSettings.setAdspaceId(65775825);
      adSettings.setAdType(AdType.ALL);
      
      int adHeight = 0;
 	 
      // Only size class 2 gets the leaderboard slot at 90 units high; class 1 falls through to the
      // default 50-unit banner, the same as class 0.
      switch (this.adSize)
      {
        case 2:          	
          adHeight = 90;
          adSettings.setAdDimension(com.smaato.soma.AdDimension.LEADERBOARD);
          break;

        default:      
          adHeight = 50;   	   
          adSettings.setAdDimension(com.smaato.soma.AdDimension.DEFAULT);
          break;        
      }
      
      final com.smaato.soma.internal.requests.settings.UserSettings adRequestSettings = bannerview.getUserSettings();
      
      if(config.birthDate != null) {
    	final int by = config.birthDate.get(Calendar.YEAR);
    	final int bm = config.birthDate.get(Calendar.MONTH);
    	final int bd = config.birthDate.get(Calendar.DAY_OF_MONTH);
    	
    	// The calendar first yields today's date and is then reset to the birth date, so the later
    	// get calls read the birthday fields.
    	final Calendar date = new GregorianCalendar();
        final int year = date.get(Calendar.YEAR);
        final int month = date.get(Calendar.MONTH); 
        final int day = date.get(Calendar.DAY_OF_MONTH);
    	
    	date.set(by, bm, bd);
    	
    	// The age is the year difference, minus one if this year's birthday has not come yet. For
    	// a birthday on day 15 of month 7, a 30-year difference and today being day 10 of month 2,
    	// the month test succeeds and the age becomes 29.
    	int years = (year - date.get(Calendar.YEAR));
	    	if(month < date.get(Calendar.MONTH) || 
	    			  (month == date.get(Calendar.MONTH) && day < date.get(Calendar.DAY_OF_MONTH))) {
	    			      years--;
	    	}
	    	
	    	// An age of zero or less, such as a birth date less than a year ago or in the future,
	    	// is not sent.
	    	if(years > 0) adRequestSettings.setAge(years);
      }
      
      // Profile code 1 maps to male and 2 to female; any other value, including 0, is sent as
      // unset.
      switch(config.gender)  {
      case 1:
    	  adRequestSettings.setUserGender(Gender.MALE);
    	  break;
      case 2:
    	  adRequestSettings.setUserGender(Gender.FEMALE);
    	  break;
      default: 
    	  adRequestSettings.setUserGender(Gender.UNSET);
    	  break;
      }
      				 
      // -1 is MATCH_PARENT for the width, and the height is converted to pixels, so 50 units at
      // density 2.0 become 100 px.
      RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(-1, (int)(adHeight * this.getResources().getDisplayMetrics().density));
      layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.addView(bannerview, layoutparams);
      this.bannerView = bannerview;
    }
  }

  @Override
  public final void destroyAd()
  {
    // Only a banner that was actually built is destroyed.
    if (this.bannerView != null){
      this.bannerView.destroy();
    }
  }

  public final void d()
  {
  }
  
  @Override
  public final void onWillOpenLandingPage(BaseView view) {    
    // Starts a timed analytics event that onWillCloseLandingPage ends.
    FlurryAgent.logEvent(AnalyticsEvents.AD_LANDING_PAGE, true);
  }
  
  @Override
  public final void onWillCloseLandingPage(BaseView view) {      
    // Ends the timed event started under the same name in onWillOpenLandingPage.
    FlurryAgent.endTimedEvent(AnalyticsEvents.AD_LANDING_PAGE);
  }
}
