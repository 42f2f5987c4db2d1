/*
 * Defines a one-way Binder callback that lets a service push media info, a playlist and cue points
 * to a client in another process. The receiving side subclasses Stub. Its constructor registers
 * the descriptor, so asInterface returns the object itself within one process. onTransact
 * unmarshals each call code into the matching method. On the sending side Proxy writes the
 * descriptor token and the argument into a Parcel and transacts with FLAG_ONEWAY, so calls return
 * without waiting and no reply is read. Both sides must agree on the descriptor and the
 * transaction codes.
 */
package com.bravetro.xiialive.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.bravetro.media.CuePoint;
import com.bravetro.media.MediaInfo;
import com.bravetro.media.PlaylistItem;

import java.util.List;

/**
 * Callback interface for remote service events.
 */
public interface RemoteServiceCallback extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements RemoteServiceCallback {
		/**
		 * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
		 * so changing it on one side alone makes every call fail.
		 */
		private static final String DESCRIPTOR = "com.bravetro.xiialive.service.IRemoteServiceCallback";

		/**
		 * Cast an IBinder object into a RemoteServiceCallback interface,
		 * generating a proxy if needed.
		 */
		public static RemoteServiceCallback asInterface(IBinder obj) {
			RemoteServiceCallback in;

			// A null binder yields null rather than a proxy.
			if ((obj == null)) {
				in = null;

			} else {
				// When the binder lives in this process, queryLocalInterface returns the Stub
				// registered in the constructor, so local calls skip parceling entirely.
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

				if (((iin != null)) && (iin instanceof RemoteServiceCallback)) {
					in = ((RemoteServiceCallback) iin);

				} else {

					in = new Proxy(obj);
				}
			}

			return in;
		}

		public Stub() {
			// Registers this object under DESCRIPTOR so queryLocalInterface can find it.
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// The framework uses this code to ask which interface the binder implements.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;

				case TRANSACTION_onMediaInfo: {
					data.enforceInterface(DESCRIPTOR);

					final MediaInfo _arg0;

					// A leading int flags presence, mirroring Proxy.onMediaInfo: 0 means the
					// sender passed null, and any other value means a MediaInfo follows.
					if ((0 != data.readInt())) {
						_arg0 = MediaInfo.CREATOR.createFromParcel(data);

					} else {
						_arg0 = null;
					}

					this.onMediaInfo(_arg0);

					return true;
				}

				case TRANSACTION_onPlaylist: {
					data.enforceInterface(DESCRIPTOR);

					List<PlaylistItem> _arg0;
					// createTypedArrayList reads the count written by writeTypedList, so a null
					// list sent by the proxy (count -1) arrives here as null.
					_arg0 = data.createTypedArrayList(PlaylistItem.CREATOR);

					this.onPlaylist(_arg0);

					return true;
				}

				case TRANSACTION_onCuePoints: {
					data.enforceInterface(DESCRIPTOR);

					List<CuePoint> _arg0;
					_arg0 = data.createTypedArrayList(CuePoint.CREATOR);

					this.onCuePoints(_arg0);

					return true;
				}
			}

			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static final class Proxy implements RemoteServiceCallback {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public void onMediaInfo(final MediaInfo mediaInfo) throws RemoteException {
				final Parcel data = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);

					if (mediaInfo != null) {
						data.writeInt(1);
						mediaInfo.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}

					// With FLAG_ONEWAY and a null reply Parcel, transact returns once the call is
					// queued, so exceptions thrown in the receiver never reach this caller.
					this.remote.transact(Stub.TRANSACTION_onMediaInfo, data, null, IBinder.FLAG_ONEWAY);

				} finally {
					// Parcels come from a pool, and recycling in finally returns this one even if
					// transact throws.
					data.recycle();
				}
			}

			@Override
			public void onPlaylist(final List<PlaylistItem> list) throws RemoteException {
				final Parcel data = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeTypedList(list);

					this.remote.transact(Stub.TRANSACTION_onPlaylist, data, null, IBinder.FLAG_ONEWAY);

				} finally {
					data.recycle();
				}
			}

			@Override
			public void onCuePoints(final List<CuePoint> list) throws RemoteException {
				final Parcel data = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeTypedList(list);

					this.remote.transact(Stub.TRANSACTION_onCuePoints, data, null, IBinder.FLAG_ONEWAY);

				} finally {
					data.recycle();
				}
			}
		}

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION and must match on both sides, so new methods
		 * belong after the last one.
		 */
		static final int TRANSACTION_onMediaInfo = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_onPlaylist = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_onCuePoints = IBinder.FIRST_CALL_TRANSACTION + 2;
	}

	// =========================
	// Public API
	// =========================
	public void onMediaInfo(final MediaInfo mediaInfo) throws RemoteException;

	public void onPlaylist(final List<PlaylistItem> list) throws RemoteException;

	public void onCuePoints(final List<CuePoint> list) throws RemoteException;

}
