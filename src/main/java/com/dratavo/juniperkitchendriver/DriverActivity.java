/*
 * The launcher and the target of every notification. It hosts the driver web app; that part is
 * not written yet, so for now it only exists so the notifications have somewhere to open.
 */
package com.dratavo.juniperkitchendriver;

import android.app.Activity;

public final class DriverActivity extends Activity {
}
