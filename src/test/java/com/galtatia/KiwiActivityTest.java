/*
 * Exercises KiwiActivity under Robolectric by calling its Unity-facing methods and reading the
 * answers back from the "Unity" log tag, where UnityPlayer.UnitySendMessage writes
 * "object.method(message)". An RSA key pair is made once for the class: its public key in Base64
 * is the verification key handed to the activity, and sign() makes signatures for paid answers.
 * ALMLClient keeps its paid answer in static fields, so tests set it as needed and unpay() clears
 * it after each one. Dialogs are read through ShadowAlertDialog, and clicks are followed by idling
 * the main looper so their effects land before asserting.
 */
package com.galtatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.kddi.market.alml.lib.ALMLClient;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class KiwiActivityTest
{
	/**
	 * Expected at the end of error-dialog messages; errorDialogMessageFollowsTheCode shows it
	 * present when the third argument is true and absent when it is false.
	 */
	private static final String CLOSING = "\nアプリケーションを終了します。";
	/**
	 * Shared by every test. s_Key is the public key's X.509 encoding in Base64 without line
	 * breaks.
	 */
	private static KeyPair s_Keys;
	private static String s_Key;

	/**
	 * Kept so a test can drive the lifecycle past setup, as startBindsAndStopUnbinds does.
	 */
	private ActivityController<KiwiActivity> m_Controller;
	private KiwiActivity m_Activity;

	@BeforeClass
	public static void makeKeys() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit key gives a 128-byte block; PKCS#1 padding leaves at most 117 bytes of input,
		// so the 32-character hash from sign() fits.
		generator.initialize(1024);
		s_Keys = generator.generateKeyPair();
		s_Key = Base64.encodeToString(s_Keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	@Before
	public void start()
	{
		// setup() takes the activity through create, start and resume before any test method runs.
		m_Controller = Robolectric.buildActivity(KiwiActivity.class).setup();
		m_Activity = m_Controller.get();
	}

	@After
	public void unpay()
	{
		// Without this reset, a paid answer set by one test would carry over into the next.
		ALMLClient.setPaidAnswer(null, null);
	}

	/** The signature that the market gives: the receipt's MD5 hex, encrypted with the private key. */
	private static String sign(String receipt) throws Exception
	{
		// The 16-byte digest is read as an unsigned number, and %032x pads it back to 32 hex
		// digits. For example, a digest starting 0x0a yields "0a…" rather than dropping the
		// leading zero.
		String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(receipt.getBytes())));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// With the private key in ENCRYPT_MODE, the output can only be undone with the public key.
		// purchaseSendsOnlyASignedReceipt shows that a signature made over a different receipt is
		// refused.
		cipher.init(Cipher.ENCRYPT_MODE, s_Keys.getPrivate());
		return Base64.encodeToString(cipher.doFinal(hash.getBytes()), Base64.NO_WRAP);
	}

	private static List<String> received()
	{
		List<String> messages = new ArrayList<>();
		// Messages are returned in the order they were logged, so tests can index them by
		// position.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static String lastReceived()
	{
		List<String> messages = received();
		// Throws if nothing has been logged yet.
		return messages.get(messages.size() - 1);
	}

	private static AlertDialog dialog()
	{
		// Returns null while no dialog has been shown, which purchaseSendsOnlyASignedReceipt
		// relies on.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String dialogText()
	{
		// An empty title gives text starting with "|", as the jump dialog's text does.
		return shadowOf(dialog()).getTitle() + "|" + shadowOf(dialog()).getMessage();
	}

	private static void click(int button)
	{
		dialog().getButton(button).performClick();
		// Runs whatever the click posted to the main looper, so the dialog result and open state
		// are settled before the next read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startBindsAndStopUnbinds()
	{
		assertEquals("com.galtatia", m_Activity.getPackageName());
		assertTrue(m_Activity.Bind());
		// Answers go to GlobalObj unless InitSendMessage has named another object.
		assertEquals("GlobalObj.SetResultCode(0)", lastReceived());

		// After destroy, ALMLClient answers -98, meaning not bound. The request itself still
		// returns true.
		m_Controller.pause().stop().destroy();
		assertTrue(m_Activity.Start_InvalidateItem("item1"));
		assertEquals("GlobalObj.SetResultCode(-98)", lastReceived());
	}

	@Test
	public void licenceAfterUnbindFindsMarketGone()
	{
		m_Activity.Bind();
		m_Activity.Unbind();
		m_Activity.Start_AuthorizeLicense(s_Key, "0", "seed");

		assertEquals("GlobalObj.SetResultCode(-98)", lastReceived());
		assertEquals("認証エラー|au one Market接続エラー：au one Marketアプリケーションとの接続が切れた為、利用できません。" + CLOSING,
				dialogText());
	}

	@Test
	public void licenceIsRefusedAndBadKeyIsNotSent()
	{
		m_Activity.Bind();
		// An empty key is refused at once: only Bind's message is in the log.
		assertFalse(m_Activity.Start_AuthorizeLicense("", "0", "seed"));
		assertEquals(1, received().size());

		assertTrue(m_Activity.Start_AuthorizeLicense(s_Key, "60", "seed"));
		// ALMLClient refuses every licence with -4 while bound. The refusal also leaves an error
		// dialog open.
		assertEquals(List.of("GlobalObj.SetResultCode(0)", "GlobalObj.SetAuthorizeLicense(false)", "GlobalObj.SetResultCode(-4)"),
				received());
		assertEquals("認証エラー|ユーザ認証エラー：認証できませんでした。" + CLOSING, dialogText());
		assertTrue(m_Activity.CheckDialogOpen());
	}

	@Test
	public void purchaseSendsOnlyASignedReceipt() throws Exception
	{
		m_Activity.Bind();
		ALMLClient.setPaidAnswer("receipt1", sign("receipt1"));
		assertTrue(m_Activity.Start_IssueReceipt(s_Key, "item1"));
		// Index 0 holds Bind's result code. Each request here logs two messages, so the answers
		// land at 1, 3, and 5 and 6.
		assertEquals("GlobalObj.SetIssueReceipt(receipt1)", received().get(1));

		ALMLClient.setPaidAnswer("receipt1", sign("receipt2"));
		m_Activity.Start_IssueReceipt(s_Key, "item1", "commodity1");
		assertEquals("GlobalObj.SetIssueReceipt(false)", received().get(3));

		ALMLClient.setPaidAnswer(null, null);
		m_Activity.Start_IssueReceipt(s_Key, "item1", "commodity1", "summary");
		assertEquals(List.of("GlobalObj.SetIssueReceipt(false)", "GlobalObj.SetResultCode(-20)"), received().subList(5, 7));
		// An unpaid purchase logs -20 but shows no dialog.
		assertNull(dialog());
	}

	@Test
	public void confirmSendsTheSignedReceipt() throws Exception
	{
		m_Activity.Bind();
		ALMLClient.setPaidAnswer("receipt1", sign("receipt1"));
		assertTrue(m_Activity.Start_ConfirmReceipt(s_Key, "item1"));
		assertEquals("GlobalObj.SetConfirmReceipt(receipt1)", received().get(1));

		ALMLClient.setPaidAnswer(null, null);
		m_Activity.Start_ConfirmReceipt(s_Key, "item1", "commodity1");
		// When bound but unpaid, a confirm gets -24.
		assertEquals("GlobalObj.SetConfirmReceipt(false)", received().get(3));
	}

	@Test
	public void invalidatedItemIsNoLongerBought() throws Exception
	{
		m_Activity.Bind();
		ALMLClient.setPaidAnswer("receipt1", sign("receipt1"));
		// A successful invalidate clears ALMLClient's paid answer, so the confirm below finds
		// nothing bought and gets -24.
		assertTrue(m_Activity.Start_InvalidateItem("item1"));
		assertEquals("GlobalObj.SetResultCode(0)", lastReceived());

		m_Activity.Start_ConfirmReceipt(s_Key, "item1");
		assertEquals(List.of("GlobalObj.SetConfirmReceipt(false)", "GlobalObj.SetResultCode(-24)"), received().subList(2, 4));
	}

	@Test
	public void dialogsGiveTheButtonPressed()
	{
		assertTrue(m_Activity.DispDialog_Jump());
		assertTrue(m_Activity.CheckDialogOpen());
		assertEquals("|外部リンクへ移動します。よろしいですか？", dialogText());
		assertEquals("いいえ", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		click(AlertDialog.BUTTON_NEGATIVE);
		// Both the negative button and the back key leave 2 as the result.
		assertEquals(2, m_Activity.GetDialogResult());
		assertFalse(m_Activity.CheckDialogOpen());

		m_Activity.DispDialog_Jump();
		dialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, m_Activity.GetDialogResult());
		assertFalse(m_Activity.CheckDialogOpen());

		m_Activity.DispDialog("title", "message");
		assertEquals("title|message", dialogText());
		// The single-message dialog hides its negative button; the positive button gives 1.
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, m_Activity.GetDialogResult());
		assertFalse(m_Activity.CheckDialogOpen());
	}

	@Test
	public void errorDialogMessageFollowsTheCode()
	{
		m_Activity.DispErrorDialog(KiwiActivity.eErrorTitle.BIND, -1, true);
		assertEquals("初期化エラー|アプリ未インストール：au one Marketアプリケーションがインストールされていないため、接続できません。" + CLOSING,
				dialogText());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, m_Activity.GetDialogResult());

		// A code with no message of its own gets the generic text, and false leaves CLOSING off.
		m_Activity.DispErrorDialog(KiwiActivity.eErrorTitle.ISSUE, -12345, false);
		assertEquals("購入エラー|エラー。", dialogText());
	}

	@Test
	public void answersGoToTheNamedObject()
	{
		// Must run before the messages it should redirect.
		m_Activity.InitSendMessage("Shop");
		m_Activity.Bind();
		assertEquals("Shop.SetResultCode(0)", lastReceived());
	}

	@Test
	public void finishClosesTheActivity()
	{
		m_Activity.Finish();
		assertTrue(m_Activity.isFinishing());
	}
}
