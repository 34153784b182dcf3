/*
 * Binder-side endpoint for the IResultReceiver interface, wrapping a ResultReceiver. The
 * constructor registers the stub as the local interface for the descriptor. onTransact answers the
 * interface query, checks the descriptor on call codes, and parses the result code and optional
 * Bundle of the first call.
 */
package app.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.os.IResultReceiver;
import android.support.v4.os.ResultReceiver;

public final class ResultReceiverStub extends Binder implements IResultReceiver {
    public static final int transactionBase = 0;
    static final String DESCRIPTOR = "android.support.v4.os.IResultReceiver";
    public final ResultReceiver receiver;

    public ResultReceiverStub(ResultReceiver receiver) {
        this.receiver = receiver;
        // Registering the descriptor lets an in-process queryLocalInterface return this object
        // directly instead of a proxy.
        this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public void send(int resultCode, Bundle resultData) {
        receiver.send(resultCode, resultData);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        final String descriptor = DESCRIPTOR;

        // 如果是自定义请求，校验 descriptor
        if (code >= Binder.FIRST_CALL_TRANSACTION && code <= Binder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(descriptor);
        }

        // 系统保留功能：返回 descriptor
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(descriptor);
            return true;
        }

        if (code == Binder.FIRST_CALL_TRANSACTION) {
            int resultCode = data.readInt();
            // A flag int precedes the Bundle: non-zero means a parceled Bundle follows, zero means
            // null. For example, the values 0 then 1 read result code 0 and then a Bundle.
            Bundle resultData = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            send(resultCode, resultData);
            return true;
        }

        return super.onTransact(code, data, reply, flags);
    }
}
