/*
 * Defines the Binder contract for a service that is called across processes, with a hand-written
 * stub and proxy that marshal each call. A client turns an IBinder into this interface with
 * Stub.asInterface. That method hands back the local object when the binder lives in the same
 * process, and otherwise wraps it in Proxy. Proxy writes the interface token and the arguments
 * into a Parcel, sends them under a per-method transaction code, then reads the no-exception
 * header and the result. Stub.onTransact reads the same fields in the same order, calls the
 * implementation and writes the reply, while Default supplies inert results for every method.
 */
package com.welriro.wolfos.data.privilege;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of the privileged service.
 */
public interface IPrivilegedService extends android.os.IInterface
{
    /**
     * Encodes nullable parcelables with a leading int flag: 1 followed by the object body, or 0
     * for null. A value written with writeTypedObject must be read back with readTypedObject at
     * the same position, or every later field in the Parcel is misread.
     */
    public static final class _Parcel {
        private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> c) {
            // A zero flag yields null without touching the creator, so a null ExecResult or
            // descriptor passes through the call unchanged.
            return in.readInt() != 0 ? c.createFromParcel(in) : null;
        }
        private static <T extends Parcelable> void writeTypedObject(Parcel out, T v, int f) {
            // Example: a non-null descriptor is written as 1 followed by its body, and a null one
            // as a single 0.
            if (v != null) { out.writeInt(1); v.writeToParcel(out, f); } else { out.writeInt(0); }
        }
    }

    /**
     * Proxy writes this string as the interface token on every call, and Stub's enforceInterface
     * checks it, so both processes must agree on it exactly. It is also the key for
     * queryLocalInterface and the answer to INTERFACE_TRANSACTION.
     */
    static final String DESCRIPTOR = "com.welriro.wolfos.data.privilege.IPrivilegedService";

    /**
     * The command and the timeout are sent in that order. The result can be null when the remote
     * side wrote a zero presence flag.
     */
    ExecResult exec(String command, long timeoutMs) throws android.os.RemoteException;

    /** Returns a stream id to pass to stopStream. */
    int execStream(String command, ParcelFileDescriptor out) throws android.os.RemoteException;

    /** Stops a stream started by execStream. */
    void stopStream(int streamId) throws android.os.RemoteException;

    /**
     * The descriptor is marshalled before the path, while execWithInput puts the command first.
     * The stub's reads mirror each order.
     */
    boolean writeFile(ParcelFileDescriptor in, String path) throws android.os.RemoteException;

    /**
     * Marshalled as command, descriptor, timeout, and read back in that order by the stub.
     */
    ExecResult execWithInput(String command, ParcelFileDescriptor in, long timeoutMs) throws android.os.RemoteException;

    boolean forceStop(String pkg) throws android.os.RemoteException;

    /**
     * The arguments travel as three ints in declaration order. The boolean comes back as an int, 1
     * or 0.
     */
    boolean injectTap(int x, int y, int displayId) throws android.os.RemoteException;

    /**
     * All six values travel as ints in this exact order, and the stub reads them back
     * positionally.
     */
    boolean injectSwipe(int fromX, int fromY,
                        int toX, int toY,
                        int durationMs,
                        int steps) throws android.os.RemoteException;

    int currentUserId() throws android.os.RemoteException;

    /**
     * The result is written with writeStrongBinder, so the caller receives a binder reference it
     * can make further calls through.
     */
    IBinder mirrorHost() throws android.os.RemoteException;

    /**
     * Sends no arguments and reads back only the exception header.
     */
    void destroy() throws android.os.RemoteException;

    /**
     * Service side: an implementation extends Stub and supplies the interface methods. The
     * constructor registers the object under DESCRIPTOR so that same-process lookups find it.
     */
    public static abstract class Stub extends Binder implements IPrivilegedService {
        public Stub() { this.attachInterface(this, DESCRIPTOR); }

        public static IPrivilegedService asInterface(IBinder obj) {
            if (obj == null) return null;
            // This returns non-null only when the binder is a local object that attached this
            // descriptor. Calls then go straight to it with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPrivilegedService) return (IPrivilegedService) iin;
            // Otherwise every call goes through Proxy and crosses the process boundary.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is checked only for codes in the user call range. INTERFACE_TRANSACTION
            // and the other system codes fall outside that range, and their callers write no
            // token.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Lets a remote side ask which interface this binder serves.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_destroy: {
                    destroy();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_exec: {
                    // Arguments are read positionally, so this order must match what Proxy.exec
                    // writes: the string, then the long.
                    ExecResult result = this.exec(data.readString(), data.readLong());
                    reply.writeNoException();
                    // The return-value flag tells the parcelable it is being written as a reply
                    // rather than as an argument.
                    _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_execStream: {
                    // The descriptor can be null here if the caller passed null, because
                    // readTypedObject returns null on a zero flag.
                    int streamId = execStream(data.readString(),
                                              _Parcel.readTypedObject(data, android.os.ParcelFileDescriptor.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(streamId);
                    return true;
                }
                case TRANSACTION_stopStream: {
                    stopStream(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_writeFile: {
                    boolean ok = writeFile(_Parcel.readTypedObject(data, android.os.ParcelFileDescriptor.CREATOR),
                                           data.readString());
                    reply.writeNoException();
                    // Booleans go over the wire as ints, and the proxy treats any non-zero value
                    // as true.
                    reply.writeInt(ok ? 1 : 0);
                    return true;
                }
                case TRANSACTION_injectTap: {
                    // Java evaluates argument expressions left to right, so the three readInt
                    // calls take x, y and displayId in the order Proxy wrote them.
                    boolean injected = injectTap(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(injected ? 1 : 0);
                    return true;
                }
                case TRANSACTION_injectSwipe: {
                    // The same left-to-right evaluation maps the six ints onto fromX, fromY, toX,
                    // toY, durationMs and steps.
                    boolean injected = injectSwipe(data.readInt(), data.readInt(),
                                                   data.readInt(), data.readInt(),
                                                   data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(injected ? 1 : 0);
                    return true;
                }
                case TRANSACTION_currentUserId: {
                    int id = currentUserId();
                    reply.writeNoException();
                    reply.writeInt(id);
                    return true;
                }
                case TRANSACTION_forceStop: {
                    boolean did = forceStop(data.readString());
                    reply.writeNoException();
                    reply.writeInt(did ? 1 : 0);
                    return true;
                }
                case TRANSACTION_mirrorHost: {
                    IBinder host = mirrorHost();
                    reply.writeNoException();
                    // The binder is written as a live reference, and a null value can also be
                    // written.
                    reply.writeStrongBinder(host);
                    return true;
                }
                case TRANSACTION_execWithInput: {
                    // The read order is the command string, the optional descriptor, then the
                    // timeout long, exactly as Proxy.execWithInput writes them.
                    ExecResult result = execWithInput(data.readString(),
                                                      _Parcel.readTypedObject(data, android.os.ParcelFileDescriptor.CREATOR),
                                                      data.readLong());
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
            }
            // Codes not handled above go to Binder's own handling, which covers the remaining
            // system transactions.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: it wraps the remote binder and turns each method into one synchronous
         * transaction. Every method obtains two Parcels and recycles both in finally, even when
         * transact or readException throws.
         */
        private static class Proxy implements IPrivilegedService {
            private IBinder mRemote;
            Proxy(IBinder remote) { mRemote = remote; }

            @Override
            public IBinder asBinder() { return mRemote; }

            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override
            public void destroy() throws android.os.RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags of 0 make this a two-way call: the thread waits for the remote reply
                    // before the header is read.
                    mRemote.transact(TRANSACTION_destroy, data, reply, 0);
                    // readException rethrows an exception that the remote side recorded in the
                    // reply header. Otherwise it consumes the header so the results can be read.
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override
            public ExecResult exec(String command, long timeoutMs) throws android.os.RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(command);
                    data.writeLong(timeoutMs);
                    mRemote.transact(TRANSACTION_exec, data, reply, 0);
                    reply.readException();
                    // The reply must be read with the same flag-then-body layout that the stub
                    // wrote.
                    return _Parcel.readTypedObject(reply, ExecResult.CREATOR);
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override
            public int execStream(String command, android.os.ParcelFileDescriptor out) throws android.os.RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(command);
                    // Arguments are written with flags of 0, unlike replies, which use the
                    // return-value flag.
                    _Parcel.writeTypedObject(data, out, 0);
                    mRemote.transact(TRANSACTION_execStream, data, reply, 0);
                    reply.readException();
                    // The stream id is passed through as-is; its meaning is decided by the
                    // implementation of execStream.
                    return reply.readInt();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override
            public void stopStream(int streamId) throws android.os.RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(streamId);
                    mRemote.transact(TRANSACTION_stopStream, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override
            public boolean writeFile(android.os.ParcelFileDescriptor in, String path) throws android.os.RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(data, in, 0);
                    data.writeString(path);
                    mRemote.transact(TRANSACTION_writeFile, data, reply, 0);
                    reply.readException();
                    // Any non-zero int counts as true, matching the 1 or 0 the stub writes.
                    return reply.readInt() != 0;
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override
            public ExecResult execWithInput(String command, android.os.ParcelFileDescriptor in, long timeoutMs)
                throws android.os.RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(command);
                    _Parcel.writeTypedObject(data, in, 0);
                    data.writeLong(timeoutMs);
                    mRemote.transact(TRANSACTION_execWithInput, data, reply, 0);
                    reply.readException();
                    return _Parcel.readTypedObject(reply, ExecResult.CREATOR);
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override
            public boolean injectTap(int x, int y, int displayId) throws android.os.RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(x);
                    data.writeInt(y);
                    data.writeInt(displayId);
                    mRemote.transact(TRANSACTION_injectTap, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override
            public boolean injectSwipe(int fromX, int fromY,
                                       int toX, int toY,
                                       int durationMs,
                                       int steps) throws android.os.RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(fromX);
                    data.writeInt(fromY);
                    data.writeInt(toX);
                    data.writeInt(toY);
                    data.writeInt(durationMs);
                    data.writeInt(steps);
                    mRemote.transact(TRANSACTION_injectSwipe, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override
            public int currentUserId() throws android.os.RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_currentUserId, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override
            public boolean forceStop(String pkg) throws android.os.RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    mRemote.transact(TRANSACTION_forceStop, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override
            public IBinder mirrorHost() throws android.os.RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_mirrorHost, data, reply, 0);
                    reply.readException();
                    // Returns the binder reference that the stub wrote with writeStrongBinder.
                    return reply.readStrongBinder();
                } finally { reply.recycle(); data.recycle(); }
            }
        }

        /**
         * Codes run from FIRST_CALL_TRANSACTION + 1 to + 10. Both ends share these constants, so
         * renumbering one changes which case in onTransact a call reaches.
         */
        static final int TRANSACTION_exec = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_execStream = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_stopStream = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_writeFile = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_injectTap = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_injectSwipe = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_currentUserId = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_forceStop = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_mirrorHost = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_execWithInput = IBinder.FIRST_CALL_TRANSACTION + 10;
        /**
         * Destroy's code is a fixed literal rather than part of the +1 to +10 sequence. Proxy and
         * Stub both use this constant, so it only needs to stay unique among the codes.
         */
        static final int TRANSACTION_destroy = 16777115;
    }

    /**
     * No-op implementation that returns null, 0 or false and a null binder. It sends nothing
     * anywhere and never throws.
     */
    public static class Default implements IPrivilegedService {
        @Override
        public IBinder asBinder() { return null; }
        @Override
        public ExecResult exec(String command, long timeoutMs) throws RemoteException { return null; }
        @Override
        public int execStream(String command, ParcelFileDescriptor out) throws RemoteException { return 0; }
        @Override
        public void stopStream(int streamId) throws RemoteException {}
        @Override
        public boolean writeFile(ParcelFileDescriptor in, String path) throws RemoteException { return false; }
        @Override
        public boolean injectTap(int x, int y, int displayId) throws RemoteException { return false; }
        @Override
        public boolean injectSwipe(int fromX, int fromY, int toX, int toY, int durationMs, int steps) throws RemoteException { return false; }
        @Override
        public int currentUserId() throws RemoteException { return 0; }
        @Override
        public boolean forceStop(String pkg) throws RemoteException { return false; }
        @Override
        public IBinder mirrorHost() throws RemoteException { return null; }
        @Override
        public ExecResult execWithInput(String command, ParcelFileDescriptor in, long timeoutMs) throws RemoteException { return null; }
        @Override
        public void destroy() throws RemoteException {}
    }
}
