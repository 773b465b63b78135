package com.sysabex.identity.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.sysabex.common.utils.TransactCode;
import com.sysabex.common.utils.UtServiceFilters;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the companion app's service (com.sysabex.identity): keeps each binder call of the
 * SDK with what it carried, and on TAKE_SCREENSHOT asks the host for a screenshot by broadcast.
 */
public class SysabexService extends Service {
	public final List<TransactCode> codes = new ArrayList<TransactCode>();
	public final List<Object> values = new ArrayList<Object>();

	private final Binder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
			TransactCode transactCode = TransactCode.valueOf(code);
			Object value = null;
			switch (transactCode) {
				case PACKAGE_INFO: value = data.readSerializable(); break;
				case INIT_CHANGED: value = data.readSerializable() + " " + data.readSerializable(); break;
				case OFFLINE_MODE: value = data.readInt() == 1; break;
				case LOGS: case SCREENSHOT_SAVED: value = data.readString(); break;
				case CRASH: value = data.readValue(getClassLoader()); break;
				case TAKE_SCREENSHOT:
					sendBroadcast(new Intent(UtServiceFilters.UT_SERVICE_ACTION).putExtra(UtServiceFilters.SCREENSHOT, true));
					break;
				default: break;
			}
			codes.add(transactCode);
			values.add(value);
			return true;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** What the last call with this code carried, or null. */
	public Object last(TransactCode code) {
		int i = codes.lastIndexOf(code);
		return i < 0 ? null : values.get(i);
	}
}
