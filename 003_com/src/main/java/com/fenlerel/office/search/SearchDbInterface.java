/*
 * Defines one Binder call, getTopPath, which returns a String. asInterface gives callers in the
 * same process the local object and others a Proxy. The Proxy writes the interface token, sends
 * TRANSACTION_getTopPath, and reads back an exception marker and then the string. On the service
 * side, onTransact checks the token, calls the implementation and writes the same two items in
 * that order.
 */
package com.fenlerel.office.search;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SearchDbInterface extends IInterface {

	/**
	 * Get searchable base storage path.
	 * <br/>Method is run in synchronized block.
	 */
	public String getTopPath() throws RemoteException;

	/**
	 * Generated Binder stub class
	 */
	public static abstract class Stub extends Binder implements SearchDbInterface {

		private static final String DESCRIPTOR = "com.fenlerel.office.search.SearchDbInterface";

		/**
		 * Proxy and onTransact must use the same code for the call to be matched.
		 */
		static final int TRANSACTION_getTopPath = IBinder.FIRST_CALL_TRANSACTION + 0;

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an SearchDbInterface interface,
		 * generating a proxy if needed.
		 */
		public static SearchDbInterface asInterface(IBinder obj) {
			if ((obj == null))
				return null;
			// Finds the object attached in the Stub constructor when caller and service share a
			// process, so calls skip parceling.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof SearchDbInterface)))
				return ((SearchDbInterface) iin);
			return new SearchDbInterface.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getTopPath: {
				// Rejects a parcel whose token differs from the DESCRIPTOR written by
				// writeInterfaceToken in Proxy.
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getTopPath();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements SearchDbInterface {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public String getTopPath() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes a blocking two-way call, so the reply is filled when transact
					// returns.
					mRemote.transact(Stub.TRANSACTION_getTopPath, _data, _reply, 0);
					// Rethrows an exception reported by the service side; writeNoException marks
					// the success case.
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

		}
	}

}
