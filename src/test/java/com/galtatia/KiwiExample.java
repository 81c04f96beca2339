/*
 * Walks KiwiActivity through the calls a game would make, in order: bind, licence, issue, confirm,
 * invalidate, then unbind and finish. The key, seed and item come from system properties. Log
 * output goes to stdout so the "Unity" answers show between the lines this prints.
 */
package com.galtatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

/*
 *	The start: plays the game scripts' part, as Unity would call the activity.
 *	mvn -q test -Dtest=KiwiExample -Dkey=<Base64 of the X.509 RSA public key> -Dseed=s1 -Ditem=item1
 */
@RunWith(RobolectricTestRunner.class)
public class KiwiExample
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		// A property that is not given arrives as null and is passed on unchanged.
		final String key = System.getProperty("key");
		final String seed = System.getProperty("seed");
		final String item = System.getProperty("item");

		final KiwiActivity activity = Robolectric.buildActivity(KiwiActivity.class).setup().get();

		call("Bind", activity::Bind);
		call("Start_AuthorizeLicense", () -> activity.Start_AuthorizeLicense(key, "0", seed));
		call("Start_IssueReceipt", () -> activity.Start_IssueReceipt(key, item));
		call("Start_ConfirmReceipt", () -> activity.Start_ConfirmReceipt(key, item));
		call("Start_InvalidateItem", () -> activity.Start_InvalidateItem(item));
		activity.Unbind();
		activity.Finish();
	}

	private static void call(String name, Callable<Boolean> job) throws Exception
	{
		// Compared after the call, so a dialog left over from an earlier step is not printed
		// again.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println(name + " returned " + job.call());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog != before) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		}
	}
}
