/*
 * Defines the binder protocol between MediaService and its clients. The service extends Stub,
 * which decodes each incoming transaction and calls the matching method on itself. Clients get a
 * Proxy from asInterface, which writes each call into a Parcel and sends it. Every proxy call is
 * synchronous: it writes the interface token and arguments, transacts, then reads the exception
 * header and the return value. Stub and Proxy must agree on each transaction code and on the order
 * and form of every argument and result, since parcels carry no field names, and nullable
 * parcelables travel behind a 1/0 presence flag.
 */
package com.bravetro.xiialive.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.bravetro.media.CuePoint;
import com.bravetro.media.MediaInfo;
import com.bravetro.media.PlaylistItem;
import com.bravetro.xiialive.media.audiofx.AudioFxInfo;

import java.util.List;

/**
 * Binder interface of MediaService: the calls its clients (ActivityMain) make on the bound service.
 */
public interface RemoteService extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements RemoteService {
		/**
		 * Written first by every proxy call and checked by enforceInterface; both sides must hold
		 * the same string or calls are rejected.
		 */
		private static final String DESCRIPTOR = "com.bravetro.xiialive.service.IRemoteService";

		/**
		 * Cast an IBinder object into a RemoteService interface, generating a proxy if needed.
		 */
		public static RemoteService asInterface(IBinder obj) {
			// A null binder yields a null interface rather than a proxy around nothing.
			if (obj == null) {
				return null;
			}
			// In the same process the local object is returned directly.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the service's own process the Stub itself is found, so calls are plain method
			// calls with no parceling.
			if (iin instanceof RemoteService) {
				return (RemoteService) iin;
			}
			// Otherwise the binder belongs to another process and each call becomes a transaction
			// through Proxy.
			return new Proxy(obj);
		}

		public Stub() {
			// Registers this object under DESCRIPTOR, which is what lets queryLocalInterface in
			// the same process find it.
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Writes the 1/0 presence flag that the proxy reads before calling a CREATOR, so a null
		 * result survives the trip.
		 */
		private static void writeParcelable(Parcel out, Parcelable value) {
			if (value != null) {
				out.writeInt(1);
				value.writeToParcel(out, 0);
			} else {
				out.writeInt(0);
			}
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// The system's query for the interface name carries no interface token, so it is
			// answered before enforceInterface runs.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside this interface go to Binder's own handling; for example
			// FIRST_CALL_TRANSACTION + 30 is past TRANSACTION_LAST, which is 29.
			if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + TRANSACTION_LAST) {
				return super.onTransact(code, data, reply, flags);
			}
			// Checks the token the proxy wrote first and moves past it; a mismatch throws, so a
			// parcel meant for another interface is never decoded as this one.
			data.enforceInterface(DESCRIPTOR);

			// Subtracting FIRST_CALL_TRANSACTION turns the raw code back into a TRANSACTION_
			// offset, e.g. FIRST_CALL_TRANSACTION + 8 dispatches to seekTo.
			switch (code - FIRST_CALL_TRANSACTION) {
				case TRANSACTION_registerCallback:
					// The callback arrives as a binder and is wrapped back into a
					// RemoteServiceCallback; a null binder gives a null callback.
					this.registerCallback(RemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
					// The exception header goes before any result, because the proxy's
					// readException consumes it first.
					reply.writeNoException();
					return true;
				case TRANSACTION_unregisterCallback:
					this.unregisterCallback(RemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				case TRANSACTION_killProcess:
					this.killProcess();
					reply.writeNoException();
					return true;
				case TRANSACTION_getMediaInfo: {
					MediaInfo result = this.getMediaInfo();
					reply.writeNoException();
					// The result travels behind a presence flag, so the proxy returns null when
					// the service returned null.
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_getMetadata: {
					Bundle result = this.getMetadata();
					reply.writeNoException();
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_getState: {
					Bundle result = this.getState();
					reply.writeNoException();
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_getPlaylist: {
					List<PlaylistItem> result = this.getPlaylist();
					reply.writeNoException();
					// writeTypedList writes a count and then each item, with -1 for a null list;
					// the proxy's createTypedArrayList reads the same layout.
					reply.writeTypedList(result);
					return true;
				}
				case TRANSACTION_getCuePoints: {
					List<CuePoint> result = this.getCuePoints();
					reply.writeNoException();
					reply.writeTypedList(result);
					return true;
				}
				case TRANSACTION_seekTo:
					this.seekTo(data.readInt());
					reply.writeNoException();
					return true;
				case TRANSACTION_isPlaying: {
					boolean result = this.isPlaying();
					reply.writeNoException();
					// Booleans travel as 1 or 0, which the proxy reads back with a non-zero test.
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_isPaused: {
					boolean result = this.isPaused();
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_getVolume: {
					float result = this.getVolume();
					reply.writeNoException();
					reply.writeFloat(result);
					return true;
				}
				case TRANSACTION_setVolume:
					this.setVolume(data.readFloat());
					reply.writeNoException();
					return true;
				case TRANSACTION_getPosition: {
					long result = this.getPosition();
					reply.writeNoException();
					reply.writeLong(result);
					return true;
				}
				case TRANSACTION_getBufferPosition: {
					long result = this.getBufferPosition();
					reply.writeNoException();
					reply.writeLong(result);
					return true;
				}
				case TRANSACTION_getCacheDuration: {
					long result = this.getCacheDuration();
					reply.writeNoException();
					reply.writeLong(result);
					return true;
				}
				case TRANSACTION_isSleepTimerEnabled: {
					boolean result = this.isSleepTimerEnabled();
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_getSleepTimerInfo: {
					Bundle result = this.getSleepTimerInfo();
					reply.writeNoException();
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_startSleepTimer: {
					// The first int is the timer and the second the fader, in the order the proxy
					// writes them; reading the timer into a local keeps that order plain.
					int timer = data.readInt();
					int result = this.startSleepTimer(timer, data.readInt());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_stopSleepTimer:
					this.stopSleepTimer();
					reply.writeNoException();
					return true;
				case TRANSACTION_setAuthInfo: {
					// user is read before pass, matching the proxy's write order.
					String user = data.readString();
					this.setAuthInfo(user, data.readString());
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_isAudioFxsEnabled: {
					boolean result = this.isAudioFxsEnabled();
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_getAudioFxInfo: {
					AudioFxInfo result = this.getAudioFxInfo();
					reply.writeNoException();
					writeParcelable(reply, result);
					return true;
				}
				case TRANSACTION_setEqualizerEnabled:
					// Any non-zero int reads as true, matching the 1 or 0 the proxy sends.
					this.setEqualizerEnabled(data.readInt() != 0);
					reply.writeNoException();
					return true;
				case TRANSACTION_setEqualizerBandLevel: {
					// band comes before level on the wire.
					int band = data.readInt();
					this.setEqualizerBandLevel(band, data.readInt());
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setEqualizerPreset:
					this.setEqualizerPreset(data.readInt());
					reply.writeNoException();
					return true;
				case TRANSACTION_setBassBoostEnabled:
					this.setBassBoostEnabled(data.readInt() != 0);
					reply.writeNoException();
					return true;
				case TRANSACTION_setBassBoostStrength:
					this.setBassBoostStrength(data.readInt());
					reply.writeNoException();
					return true;
				case TRANSACTION_setVirtualizerEnabled:
					this.setVirtualizerEnabled(data.readInt() != 0);
					reply.writeNoException();
					return true;
				case TRANSACTION_setVirtualizerStrength:
					this.setVirtualizerStrength(data.readInt());
					reply.writeNoException();
					return true;
			}
			// Reached only by an in-range code without a case; a new TRANSACTION_ constant needs
			// its own case here or it falls back to Binder.
			return super.onTransact(code, data, reply, flags);
		}

		private static final class Proxy implements RemoteService {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				// Hands back the remote binder, so any proxy for the same service gives the same
				// binder to compare or pass on.
				return this.remote;
			}

			/** Starts a call parcel with the interface token. */
			private static Parcel begin() {
				// Every request starts with the token that the stub checks in enforceInterface.
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			/** Sends the call and returns the reply, positioned after the exception header. */
			private Parcel call(int transaction, Parcel data) throws RemoteException {
				// Once returned, the reply belongs to the caller, who must recycle it; on an
				// exception it is recycled here, since no caller will see it.
				Parcel reply = Parcel.obtain();
				try {
					// Flags of 0 make this a blocking call: transact returns only after the
					// service has written the reply.
					this.remote.transact(FIRST_CALL_TRANSACTION + transaction, data, reply, 0);
					// Rethrows an exception the service wrote in place of writeNoException, and
					// otherwise moves past the header so the caller reads the result next.
					reply.readException();
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					// The request is recycled on every path, so callers must not touch data after
					// passing it in.
					data.recycle();
				}
				return reply;
			}

			private void callVoid(int transaction, Parcel data) throws RemoteException {
				// Void calls still wait for the reply, so service-side exceptions reach the caller
				// before the reply is dropped.
				call(transaction, data).recycle();
			}

			private Bundle callBundle(int transaction) throws RemoteException {
				Parcel reply = call(transaction, begin());
				try {
					// Mirrors writeParcelable in Stub: a 0 flag means the service returned null.
					return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
				}
			}

			private long callLong(int transaction) throws RemoteException {
				Parcel reply = call(transaction, begin());
				try {
					return reply.readLong();
				} finally {
					reply.recycle();
				}
			}

			private boolean callBoolean(int transaction) throws RemoteException {
				Parcel reply = call(transaction, begin());
				try {
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
				}
			}

			/**
			 * Sends one int with no result; the boolean setters reuse it with 1 for true and 0 for
			 * false.
			 */
			private void callInt(int transaction, int value) throws RemoteException {
				Parcel data = begin();
				data.writeInt(value);
				callVoid(transaction, data);
			}

			@Override
			public void registerCallback(RemoteServiceCallback cb) throws RemoteException {
				Parcel data = begin();
				// A null callback goes out as a null binder, which the stub turns back into null.
				data.writeStrongBinder(cb != null ? cb.asBinder() : null);
				callVoid(TRANSACTION_registerCallback, data);
			}

			@Override
			public void unregisterCallback(RemoteServiceCallback cb) throws RemoteException {
				Parcel data = begin();
				data.writeStrongBinder(cb != null ? cb.asBinder() : null);
				callVoid(TRANSACTION_unregisterCallback, data);
			}

			@Override
			public void killProcess() throws RemoteException {
				callVoid(TRANSACTION_killProcess, begin());
			}

			@Override
			public MediaInfo getMediaInfo() throws RemoteException {
				Parcel reply = call(TRANSACTION_getMediaInfo, begin());
				try {
					// Reads the presence flag and then a MediaInfo through its CREATOR, which must
					// read fields in the order its writeToParcel wrote them.
					return reply.readInt() != 0 ? MediaInfo.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
				}
			}

			@Override
			public Bundle getMetadata() throws RemoteException {
				return callBundle(TRANSACTION_getMetadata);
			}

			@Override
			public Bundle getState() throws RemoteException {
				return callBundle(TRANSACTION_getState);
			}

			@Override
			public List<PlaylistItem> getPlaylist() throws RemoteException {
				Parcel reply = call(TRANSACTION_getPlaylist, begin());
				try {
					// Gives null when the service sent a null list and an empty list when it sent
					// an empty one.
					return reply.createTypedArrayList(PlaylistItem.CREATOR);
				} finally {
					reply.recycle();
				}
			}

			@Override
			public List<CuePoint> getCuePoints() throws RemoteException {
				Parcel reply = call(TRANSACTION_getCuePoints, begin());
				try {
					return reply.createTypedArrayList(CuePoint.CREATOR);
				} finally {
					reply.recycle();
				}
			}

			@Override
			public void seekTo(int msec) throws RemoteException {
				callInt(TRANSACTION_seekTo, msec);
			}

			@Override
			public boolean isPlaying() throws RemoteException {
				return callBoolean(TRANSACTION_isPlaying);
			}

			@Override
			public boolean isPaused() throws RemoteException {
				return callBoolean(TRANSACTION_isPaused);
			}

			@Override
			public float getVolume() throws RemoteException {
				Parcel reply = call(TRANSACTION_getVolume, begin());
				try {
					return reply.readFloat();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public void setVolume(float volume) throws RemoteException {
				Parcel data = begin();
				// The float is written as is and read by the stub with readFloat.
				data.writeFloat(volume);
				callVoid(TRANSACTION_setVolume, data);
			}

			@Override
			public long getPosition() throws RemoteException {
				return callLong(TRANSACTION_getPosition);
			}

			@Override
			public long getBufferPosition() throws RemoteException {
				return callLong(TRANSACTION_getBufferPosition);
			}

			@Override
			public long getCacheDuration() throws RemoteException {
				return callLong(TRANSACTION_getCacheDuration);
			}

			@Override
			public boolean isSleepTimerEnabled() throws RemoteException {
				return callBoolean(TRANSACTION_isSleepTimerEnabled);
			}

			@Override
			public Bundle getSleepTimerInfo() throws RemoteException {
				return callBundle(TRANSACTION_getSleepTimerInfo);
			}

			@Override
			public int startSleepTimer(int timer, int fader) throws RemoteException {
				Parcel data = begin();
				// timer then fader; the stub reads them in this order.
				data.writeInt(timer);
				data.writeInt(fader);
				Parcel reply = call(TRANSACTION_startSleepTimer, data);
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public void stopSleepTimer() throws RemoteException {
				callVoid(TRANSACTION_stopSleepTimer, begin());
			}

			@Override
			public void setAuthInfo(String user, String pass) throws RemoteException {
				Parcel data = begin();
				// user then pass; null strings are carried as null.
				data.writeString(user);
				data.writeString(pass);
				callVoid(TRANSACTION_setAuthInfo, data);
			}

			@Override
			public boolean isAudioFxsEnabled() throws RemoteException {
				return callBoolean(TRANSACTION_isAudioFxsEnabled);
			}

			@Override
			public AudioFxInfo getAudioFxInfo() throws RemoteException {
				Parcel reply = call(TRANSACTION_getAudioFxInfo, begin());
				try {
					return reply.readInt() != 0 ? AudioFxInfo.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
				}
			}

			@Override
			public void setEqualizerEnabled(boolean enabled) throws RemoteException {
				callInt(TRANSACTION_setEqualizerEnabled, enabled ? 1 : 0);
			}

			@Override
			public void setEqualizerBandLevel(int band, int level) throws RemoteException {
				Parcel data = begin();
				data.writeInt(band);
				data.writeInt(level);
				callVoid(TRANSACTION_setEqualizerBandLevel, data);
			}

			@Override
			public void setEqualizerPreset(int preset) throws RemoteException {
				callInt(TRANSACTION_setEqualizerPreset, preset);
			}

			@Override
			public void setBassBoostEnabled(boolean enabled) throws RemoteException {
				callInt(TRANSACTION_setBassBoostEnabled, enabled ? 1 : 0);
			}

			@Override
			public void setBassBoostStrength(int strength) throws RemoteException {
				callInt(TRANSACTION_setBassBoostStrength, strength);
			}

			@Override
			public void setVirtualizerEnabled(boolean enabled) throws RemoteException {
				callInt(TRANSACTION_setVirtualizerEnabled, enabled ? 1 : 0);
			}

			@Override
			public void setVirtualizerStrength(int strength) throws RemoteException {
				callInt(TRANSACTION_setVirtualizerStrength, strength);
			}
		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION, so Stub and Proxy must keep the same order.
		 */
		static final int TRANSACTION_registerCallback = 0;
		static final int TRANSACTION_unregisterCallback = 1;
		static final int TRANSACTION_killProcess = 2;
		static final int TRANSACTION_getMediaInfo = 3;
		static final int TRANSACTION_getMetadata = 4;
		static final int TRANSACTION_getState = 5;
		static final int TRANSACTION_getPlaylist = 6;
		static final int TRANSACTION_getCuePoints = 7;
		static final int TRANSACTION_seekTo = 8;
		static final int TRANSACTION_isPlaying = 9;
		static final int TRANSACTION_isPaused = 10;
		static final int TRANSACTION_getVolume = 11;
		static final int TRANSACTION_setVolume = 12;
		static final int TRANSACTION_getPosition = 13;
		static final int TRANSACTION_getBufferPosition = 14;
		static final int TRANSACTION_getCacheDuration = 15;
		static final int TRANSACTION_isSleepTimerEnabled = 16;
		static final int TRANSACTION_getSleepTimerInfo = 17;
		static final int TRANSACTION_startSleepTimer = 18;
		static final int TRANSACTION_stopSleepTimer = 19;
		static final int TRANSACTION_setAuthInfo = 20;
		static final int TRANSACTION_isAudioFxsEnabled = 21;
		static final int TRANSACTION_getAudioFxInfo = 22;
		static final int TRANSACTION_setEqualizerEnabled = 23;
		static final int TRANSACTION_setEqualizerBandLevel = 24;
		static final int TRANSACTION_setEqualizerPreset = 25;
		static final int TRANSACTION_setBassBoostEnabled = 26;
		static final int TRANSACTION_setBassBoostStrength = 27;
		static final int TRANSACTION_setVirtualizerEnabled = 28;
		static final int TRANSACTION_setVirtualizerStrength = 29;
		/**
		 * Bounds the range check in onTransact; it must equal the highest code, or calls past it
		 * go to Binder instead of being dispatched.
		 */
		static final int TRANSACTION_LAST = 29;
	}

	// =========================
	// Public API
	// =========================
	public void registerCallback(RemoteServiceCallback cb) throws RemoteException;

	public void unregisterCallback(RemoteServiceCallback cb) throws RemoteException;

	public void killProcess() throws RemoteException;

	public MediaInfo getMediaInfo() throws RemoteException;

	/** The metadata bundle of the metachanged broadcast (track, artist, station, stream format). */
	public Bundle getMetadata() throws RemoteException;

	/** playback_state, playback_extra and playback_state_msg. */
	public Bundle getState() throws RemoteException;

	/**
	 * Can be null on the client, since a null list is carried through writeTypedList as -1.
	 */
	public List<PlaylistItem> getPlaylist() throws RemoteException;

	public List<CuePoint> getCuePoints() throws RemoteException;

	public void seekTo(int msec) throws RemoteException;

	public boolean isPlaying() throws RemoteException;

	public boolean isPaused() throws RemoteException;

	public float getVolume() throws RemoteException;

	public void setVolume(float volume) throws RemoteException;

	public long getPosition() throws RemoteException;

	public long getBufferPosition() throws RemoteException;

	public long getCacheDuration() throws RemoteException;

	public boolean isSleepTimerEnabled() throws RemoteException;

	/** sleeptimer_running, _set_timer, _set_fader, _current_timer, _current_fader. */
	public Bundle getSleepTimerInfo() throws RemoteException;

	/** Returns a negative value when nothing is playing. */
	public int startSleepTimer(int timer, int fader) throws RemoteException;

	public void stopSleepTimer() throws RemoteException;

	/** Stream credentials; both null when the prompt was cancelled. */
	public void setAuthInfo(String user, String pass) throws RemoteException;

	public boolean isAudioFxsEnabled() throws RemoteException;

	public AudioFxInfo getAudioFxInfo() throws RemoteException;

	public void setEqualizerEnabled(boolean enabled) throws RemoteException;

	public void setEqualizerBandLevel(int band, int level) throws RemoteException;

	public void setEqualizerPreset(int preset) throws RemoteException;

	public void setBassBoostEnabled(boolean enabled) throws RemoteException;

	public void setBassBoostStrength(int strength) throws RemoteException;

	public void setVirtualizerEnabled(boolean enabled) throws RemoteException;

	public void setVirtualizerStrength(int strength) throws RemoteException;
}
