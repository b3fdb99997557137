package com.privarix.app.shizuku;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The Shizuku user service: getevent key reader and shell commands (see KeyEventUserService). */
public interface IKeyEventService extends IInterface {
    public static final String DESCRIPTOR = "com.privarix.app.shizuku.IKeyEventService";
    /** Shizuku's user-service convention: called by the server before it ends the service. */
    public void destroy() throws RemoteException;
    public void exit() throws RemoteException;
    public boolean isReading() throws RemoteException;
    public int myUid() throws RemoteException;
    /** Runs a shell command; the Bundle holds "code" (int) and "out" (String). */
    public Bundle exec(String command, int timeoutMs) throws RemoteException;
    public boolean startReading(IKeyEventListener listener) throws RemoteException;
    public void stopReading() throws RemoteException;

    abstract class Stub extends Binder implements IKeyEventService {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IKeyEventService asInterface(IBinder obj) {
            if (obj == null) { return null; }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IKeyEventService)) {
                return ((IKeyEventService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            final String descriptor = DESCRIPTOR;
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                case TRANSACTION_destroy: {
                    this.destroy();
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_exit: {
                    this.exit();
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_isReading: {
                    boolean _result = this.isReading();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    break;
                }
                case TRANSACTION_myUid: {
                    int _result = this.myUid();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_exec: {
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    Bundle _result = this.exec(_arg0, _arg1);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                }
                case TRANSACTION_startReading: {
                    IKeyEventListener _arg0 = IKeyEventListener.Stub.asInterface(data.readStrongBinder());
                    boolean _result = this.startReading(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    break;
                }
                case TRANSACTION_stopReading: {
                    this.stopReading();
                    reply.writeNoException();
                    break;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        /** Shizuku sends this code to a user service before it is removed. */
        static final int TRANSACTION_destroy = 16777114;
        static final int TRANSACTION_exit = 1;
        static final int TRANSACTION_isReading = 2;
        static final int TRANSACTION_myUid = 3;
        static final int TRANSACTION_exec = 4;
        static final int TRANSACTION_startReading = 5;
        static final int TRANSACTION_stopReading = 6;

        private static class Proxy implements IKeyEventService {
            Proxy(IBinder remote) { mRemote = remote; }
            private IBinder mRemote;

            @Override
            public IBinder asBinder() { return mRemote; }

            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            /** Sends the call, recycles [_data] and returns the reply read past its status. */
            private Parcel call(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    return _reply;
                } catch (RemoteException | RuntimeException e) {
                    _reply.recycle();
                    throw e;
                } finally {
                    _data.recycle();
                }
            }

            private Parcel token() {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            @Override
            public void destroy() throws RemoteException { call(Stub.TRANSACTION_destroy, token()).recycle(); }

            @Override
            public void exit() throws RemoteException { call(Stub.TRANSACTION_exit, token()).recycle(); }

            @Override
            public boolean isReading() throws RemoteException {
                Parcel _reply = call(Stub.TRANSACTION_isReading, token());
                try { return _reply.readInt() != 0; } finally { _reply.recycle(); }
            }

            @Override
            public int myUid() throws RemoteException {
                Parcel _reply = call(Stub.TRANSACTION_myUid, token());
                try { return _reply.readInt(); } finally { _reply.recycle(); }
            }

            @Override
            public Bundle exec(String command, int timeoutMs) throws RemoteException {
                Parcel _data = token();
                _data.writeString(command);
                _data.writeInt(timeoutMs);
                Parcel _reply = call(Stub.TRANSACTION_exec, _data);
                try {
                    return _reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public boolean startReading(IKeyEventListener listener) throws RemoteException {
                Parcel _data = token();
                _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                Parcel _reply = call(Stub.TRANSACTION_startReading, _data);
                try { return _reply.readInt() != 0; } finally { _reply.recycle(); }
            }

            @Override
            public void stopReading() throws RemoteException { call(Stub.TRANSACTION_stopReading, token()).recycle(); }
        }
    }
}
