package com.welriro.wolfos.data.mirror;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.Surface;

/**
 * The binder API of the mirror host.
 */
public interface IMirrorHost extends IInterface {
  public static final String DESCRIPTOR = "com.welriro.wolfos.data.mirror.IMirrorHost";

  int startProjection(int displayId, Surface surface, int width, int height, IBinder notifier)
      throws RemoteException;

  void stopProjection(int displayId) throws RemoteException;

  boolean canInjectTouch() throws RemoteException;

  void injectTouch(int displayId, int action, float x, float y, long downTime, long eventTime)
      throws RemoteException;

  void injectPointers(int displayId, int action, int[] ids, float[] xs, float[] ys, long downTime, long eventTime)
      throws RemoteException;

  int createPane(Surface surface, int width, int height, int density, IBinder notifier)
      throws RemoteException;

  void resizePane(int paneId, int width, int height, int density) throws RemoteException;

  void setPaneSurface(int paneId, Surface surface) throws RemoteException;

  void parkPane(int paneId) throws RemoteException;

  void releasePane(int paneId) throws RemoteException;

  String taskList() throws RemoteException;

  void darkenPane(int paneId) throws RemoteException;

  static class _Parcel {
    static private <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
      // A typed object is sent as an int flag, then the object: 1 followed by the object, or 0 for
      // null. So a null Surface arrives as null.
      if (parcel.readInt() != 0) {
        return c.createFromParcel(parcel);
      } else {
        return null;
      }
    }

    static private <T extends Parcelable> void writeTypedObject(Parcel parcel, T value,
        int parcelableFlags) {
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, parcelableFlags);
      } else {
        parcel.writeInt(0);
      }
    }
  }

  abstract class Stub extends Binder implements IMirrorHost {
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Codes start at FIRST_CALL_TRANSACTION + 1. Both ends must be built with the same numbers.
     * Renumbering, or reusing a code for another method, makes an older peer run the wrong method,
     * so new methods take new codes.
     */
    static final int TRANSACTION_startProjection = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_stopProjection = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_canInjectTouch = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_injectTouch = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_injectPointers = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_createPane = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_resizePane = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_setPaneSurface = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_parkPane = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_releasePane = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_taskList = IBinder.FIRST_CALL_TRANSACTION + 11;
    static final int TRANSACTION_darkenPane = IBinder.FIRST_CALL_TRANSACTION + 12;

    public static IMirrorHost asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      // In the same process, the host object itself is returned and calls skip parceling. From
      // another process, a Proxy wraps the binder.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IMirrorHost))) {
        return (IMirrorHost) iin;
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // Every call code must begin with the descriptor token the proxy writes. A mismatch throws
      // before any argument is read.
      if (((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION))) {
        data.enforceInterface(DESCRIPTOR);
      }
      // INTERFACE_TRANSACTION asks which interface this is, and is answered with the descriptor
      // alone.
      if ((code == INTERFACE_TRANSACTION)) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      switch (code) {
        case TRANSACTION_startProjection -> {
          // Arguments are read in exactly the order the Proxy writes them. Changing the order on
          // one side alone shifts every later value.
          int result = startProjection(data.readInt(), _Parcel.readTypedObject(data, Surface.CREATOR),
              data.readInt(), data.readInt(), data.readStrongBinder());
          // writeNoException comes before the result, because the proxy reads the exception header
          // first.
          reply.writeNoException();
          reply.writeInt(result);
        }
        // One-way codes write no reply. This matches FLAG_ONEWAY on the proxy side, where reply is
        // null.
        case TRANSACTION_stopProjection -> stopProjection(data.readInt());
        case TRANSACTION_canInjectTouch -> {
          boolean result = canInjectTouch();
          reply.writeNoException();
          reply.writeInt(result ? 1 : 0);
        }
        case TRANSACTION_injectTouch -> injectTouch(data.readInt(), data.readInt(), data.readFloat(),
            data.readFloat(), data.readLong(), data.readLong());
        // The three arrays come through unchecked. Their lengths may differ, and a null array
        // arrives as null.
        case TRANSACTION_injectPointers -> injectPointers(data.readInt(), data.readInt(),
            data.createIntArray(), data.createFloatArray(), data.createFloatArray(),
            data.readLong(), data.readLong());
        case TRANSACTION_createPane -> {
          int result = createPane(_Parcel.readTypedObject(data, Surface.CREATOR), data.readInt(),
              data.readInt(), data.readInt(), data.readStrongBinder());
          reply.writeNoException();
          reply.writeInt(result);
        }
        case TRANSACTION_resizePane -> resizePane(data.readInt(), data.readInt(), data.readInt(), data.readInt());
        case TRANSACTION_setPaneSurface -> setPaneSurface(data.readInt(), _Parcel.readTypedObject(data, Surface.CREATOR));
        case TRANSACTION_parkPane -> parkPane(data.readInt());
        case TRANSACTION_releasePane -> releasePane(data.readInt());
        case TRANSACTION_taskList -> {
          String result = taskList();
          reply.writeNoException();
          reply.writeString(result);
        }
        case TRANSACTION_darkenPane -> darkenPane(data.readInt());
        default -> {
          return super.onTransact(code, data, reply, flags);
        }
      }
      return true;
    }

    private static class Proxy implements IMirrorHost {
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public int startProjection(int displayId, Surface surface, int width, int height,
          android.os.IBinder notifier) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(displayId);
          _Parcel.writeTypedObject(data, surface, 0);
          data.writeInt(width);
          data.writeInt(height);
          data.writeStrongBinder(notifier);
          mRemote.transact(TRANSACTION_startProjection, data, reply, 0);
          // readException rethrows an exception that the host wrote back; only after that is the
          // result read.
          reply.readException();
          result = reply.readInt();
        } finally {
          // Both parcels go back to the pool even when transact or readException throws.
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public void stopProjection(int displayId) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(displayId);
          // This call is one-way: transact returns without waiting for the host, and no exception
          // from the host comes back. One-way calls on the same binder are delivered in the order
          // sent.
          mRemote.transact(TRANSACTION_stopProjection, data, null,
              android.os.IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public boolean canInjectTouch() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_canInjectTouch, data, reply, 0);
          reply.readException();
          // The boolean travels as an int, with any nonzero value meaning true.
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public void injectTouch(int displayId, int action, float x, float y, long downTime,
          long eventTime) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(displayId);
          data.writeInt(action);
          data.writeFloat(x);
          data.writeFloat(y);
          data.writeLong(downTime);
          data.writeLong(eventTime);
          mRemote.transact(TRANSACTION_injectTouch, data, null,
              android.os.IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void injectPointers(int displayId, int action, int[] ids, float[] xs, float[] ys,
          long downTime, long eventTime) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(displayId);
          data.writeInt(action);
          data.writeIntArray(ids);
          data.writeFloatArray(xs);
          data.writeFloatArray(ys);
          data.writeLong(downTime);
          data.writeLong(eventTime);
          mRemote.transact(TRANSACTION_injectPointers, data, null,
              android.os.IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public int createPane(Surface surface, int width, int height, int density,
          android.os.IBinder notifier) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(data, surface, 0);
          data.writeInt(width);
          data.writeInt(height);
          data.writeInt(density);
          data.writeStrongBinder(notifier);
          mRemote.transact(TRANSACTION_createPane, data, reply, 0);
          reply.readException();
          result = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public void resizePane(int paneId, int width, int height, int density) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(paneId);
          data.writeInt(width);
          data.writeInt(height);
          data.writeInt(density);
          mRemote.transact(TRANSACTION_resizePane, data, null,
              android.os.IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void setPaneSurface(int paneId, Surface surface) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(paneId);
          _Parcel.writeTypedObject(data, surface, 0);
          mRemote.transact(TRANSACTION_setPaneSurface, data, null,
              android.os.IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void parkPane(int paneId) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(paneId);
          mRemote.transact(TRANSACTION_parkPane, data, null,
              android.os.IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void releasePane(int paneId) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(paneId);
          mRemote.transact(TRANSACTION_releasePane, data, null,
              android.os.IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public String taskList() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_taskList, data, reply, 0);
          reply.readException();
          // The host may send null here, and it arrives as null.
          result = reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public void darkenPane(int paneId) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(paneId);
          mRemote.transact(TRANSACTION_darkenPane, data, null,
              android.os.IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }
  }

  /**
   * Default answers every call with nothing: 0, false, null, and no binder.
   */
  class Default implements IMirrorHost {
    @Override
    public int startProjection(int displayId, Surface surface, int width, int height,
        android.os.IBinder notifier) throws RemoteException {
      return 0;
    }

    @Override
    public void stopProjection(int displayId) throws RemoteException {
    }

    @Override
    public boolean canInjectTouch() throws RemoteException {
      return false;
    }

    @Override
    public void injectTouch(int displayId, int action, float x, float y, long downTime,
        long eventTime) throws RemoteException {
    }

    @Override
    public void injectPointers(int displayId, int action, int[] ids, float[] xs, float[] ys,
        long downTime, long eventTime) throws RemoteException {
    }

    @Override
    public int createPane(Surface surface, int width, int height, int density,
        android.os.IBinder notifier) throws RemoteException {
      return 0;
    }

    @Override
    public void resizePane(int paneId, int width, int height, int density) throws RemoteException {
    }

    @Override
    public void setPaneSurface(int paneId, Surface surface) throws RemoteException {
    }

    @Override
    public void parkPane(int paneId) throws RemoteException {
    }

    @Override
    public void releasePane(int paneId) throws RemoteException {
    }

    @Override
    public String taskList() throws RemoteException {
      return null;
    }

    @Override
    public void darkenPane(int paneId) throws RemoteException {
    }

    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
}
