package com.privarix.app.shizuku;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Callback fed from the server reader with key event lines. */
public interface IKeyEventListener extends IInterface {
    public static final String DESCRIPTOR = "com.privarix.app.shizuku.IKeyEventListener";
    public void onKeyLine(String line) throws RemoteException;
    public void onReaderExit(int exitCode, String message) throws RemoteException;

    abstract class Stub extends Binder implements IKeyEventListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Returns null for a null binder, and the local object itself when it lives in the same
         * process, so no Parcel is used.
         */
        public static IKeyEventListener asInterface(IBinder obj) {
            if (obj == null) { return null; }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IKeyEventListener)) {
                return ((IKeyEventListener) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Call codes check the interface token before reading arguments, but system codes such
            // as INTERFACE_TRANSACTION arrive without one, so the check cannot move above the
            // switch.
            final String descriptor = DESCRIPTOR;
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                case TRANSACTION_onKeyLine: {
                    // Arguments must be read in the same order the Proxy writes them: the int
                    // before the string for onReaderExit.
                    String _arg0 = data.readString();
                    this.onKeyLine(_arg0);
                    break;
                }
                case TRANSACTION_onReaderExit: {
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.onReaderExit(_arg0, _arg1);
                    break;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        /**
         * These codes are the wire contract with the peer process, so renumbering them breaks
         * every already-built caller.
         */
        static final int TRANSACTION_onKeyLine = 1;
        static final int TRANSACTION_onReaderExit = 2;

        private static class Proxy implements IKeyEventListener {
            Proxy(IBinder remote) { mRemote = remote; }
            private IBinder mRemote;

            @Override
            public IBinder asBinder() { return mRemote; }

            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override
            public void onKeyLine(String line) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(line);
                    // The one-way call returns without waiting, so no reply is read and failures
                    // inside the listener never reach the caller.
                    mRemote.transact(Stub.TRANSACTION_onKeyLine, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onReaderExit(int exitCode, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(exitCode);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onReaderExit, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Every method does nothing and asBinder returns null.
     */
    class Default implements IKeyEventListener {
        @Override
        public void onKeyLine(String line) throws RemoteException {}

        @Override
        public void onReaderExit(int exitCode, String message) throws RemoteException {}

        @Override
        public IBinder asBinder() { return null; }
    }
}
