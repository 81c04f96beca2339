/*
 * Connects a Unity game to the ALMLClient license and purchase library and to native alert
 * dialogs, and reports back to Unity through UnitySendMessage to the object named in
 * m_SendMessageObjectName. Unity calls Bind first, then Start_AuthorizeLicense or a receipt
 * method. Each of these except Start_InvalidateItem first parses the given RSA key into
 * m_PublicKey, which the callbacks later use to decrypt a license or signature. Each callback
 * sends a string result under a per-operation method name and the raw code under SetResultCode.
 * Dialogs are shown on the UI thread, and Unity polls CheckDialogOpen and GetDialogResult, which
 * read static fields, to learn the user's answer.
 */
package com.galtatia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.kddi.market.alml.lib.ALMLClient;
import com.kddi.market.alml.util.Base64;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class KiwiActivity extends UnityPlayerActivity
{
	/**
	 * Assigned only in onCreate's DEBUG branch.
	 */
	public static KiwiActivity 	s_Inst = null;
	/**
	 * True from the moment a dialog is requested until one of its button or cancel listeners runs.
	 */
	public static boolean		s_DialogOpenFlag = false;
	/**
	 * 0 while a dialog is open, 1 for the positive button, 2 for the negative button or a cancel.
	 */
	public static int			s_DialogResult = 0;
	
	/**
	 * Stays null unless onCreate took the DEBUG branch, and every Start_ method checks it for null
	 * first.
	 */
	private ALMLClient      m_AlmlClient;
    /**
     * Replaced on each successful CreatePublicKey, so DecodeInfo uses the key from the most recent
     * Start_ call.
     */
    private PublicKey       m_PublicKey;
	/**
	 * Kept so the license callback can rebuild createTime plus seed and compare it with the
	 * decrypted license.
	 */
	private String			m_AuthorizeSeed = "";
	
	public String m_SendMessageObjectName = "GlobalObj";
	
	// Dialog variables
	static final int 		DIALOG_ALERT_ID = 0;
	static final int 		DIALOG_ERROR_ID = 1;	
	/**
	 * The dialog fields are written by DispDialog or DispErrorDialog and read later in
	 * onCreateDialog on the UI thread, so they hold the latest request.
	 */
	private String			m_DialogTitle = "";	
	private String			m_DialogMessage = "";
	private String			m_DialogBtnOK = "OK";
	private String			m_DialogBtnCancel = "Cancel";
	/**
	 * When true, the alert dialog gets a negative button and a cancel listener.
	 */
	private boolean			m_DialogCancelable = false;

	/**
	 * Both branches call super.onCreate. Only the DEBUG branch records s_Inst, clears the dialog
	 * flag and creates the client; otherwise m_AlmlClient stays null and every Start_ method
	 * returns false.
	 */
	public void onCreate(Bundle savedInstancestate) {
		if (BuildConfig.DEBUG) {
			super.onCreate(savedInstancestate);
			
	        s_Inst = this;
			s_DialogOpenFlag = false;
	
	        // ALMLClient インスタンスの生成
	        m_AlmlClient = new ALMLClient();
		}
		else{
			super.onCreate(savedInstancestate);
		}    
    }

	@Override
	public void onDestroy() {
	    // ALMLClient 接続解除
	    m_AlmlClient.unbind();
	    // スーパークラスのメソッドを呼び出す
	    super.onDestroy();
	}
	
	/**
	 * Any id other than DIALOG_ERROR_ID builds the alert layout. Each listener calls removeDialog,
	 * so the next showDialog builds a fresh dialog from the current title and message.
	 */
	@Override
	protected Dialog onCreateDialog(int Id){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		
		dialogBuilder.setTitle(m_DialogTitle);
		dialogBuilder.setMessage(m_DialogMessage);
		
		s_DialogOpenFlag = true;
		// The result is cleared when the dialog is built, so a later 1 or 2 belongs to this
		// dialog.
		s_DialogResult = 0;
		
		if (Id == DIALOG_ERROR_ID){
			// Only OK can close the error dialog, so its result is always 1.
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int id) {
						removeDialog(DIALOG_ERROR_ID);
						s_DialogOpenFlag = false;
						s_DialogResult = 1;
					}
				});
		}
		else{	
			dialogBuilder.setCancelable(m_DialogCancelable);
			dialogBuilder.setPositiveButton(m_DialogBtnOK, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int id) {
						removeDialog(DIALOG_ALERT_ID);
						s_DialogOpenFlag = false;
						s_DialogResult = 1;
				}
			});
			// Without a cancel label the dialog has only the positive button and cannot be
			// cancelled, so its result can only be 1.
			if (m_DialogCancelable){	
				dialogBuilder.setNegativeButton(m_DialogBtnCancel, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int id) {					
							removeDialog(DIALOG_ALERT_ID);
							s_DialogOpenFlag = false;
							s_DialogResult = 2;
						}
					});
				// A cancel counts the same as the negative button.
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() { 
						public void onCancel(DialogInterface dialog) {
							removeDialog(DIALOG_ALERT_ID);
							s_DialogOpenFlag = false;
							s_DialogResult = 2;
						}
					});
			}	
		}
				
		return dialogBuilder.create();
	}

	/*
	 *	アプリケーション本体
	 */
	public boolean Bind()
	{
		// Returns false with no message when the client is null. A nonzero bind code shows the
		// BIND error dialog with the exit note, but this method does not finish the activity.
		boolean ok = false;
		
		if(m_AlmlClient != null){
			int ret = m_AlmlClient.bind(this);
			SendResultCode(ret);
			if(ret != 0){
				// 起動時の失敗の場合、アプリケーションを終了する
				DispErrorDialog(eErrorTitle.BIND, ret, true);
			}
			else{
				ok = true;
			}
		}		
		
		return ok;
	}
	
	public void Unbind()
	{
		if(m_AlmlClient != null){				
			// ALMLClient 接続解除
			m_AlmlClient.unbind();
		}
	}
	
	public void Finish()
	{
		finish();
	}
	
	public void InitSendMessage(String obj_name)
	{
		// Callbacks read this field when they fire, so a change also affects requests already
		// sent.
		m_SendMessageObjectName = obj_name;
	}
		
	/*
	 *	Dialog
	 */
	
	public enum eErrorTitle
	{
		BIND,				// 初期化エラー
		AUTH,				// 認証エラー
		ISSUE,				// 購入エラー
	};
	
	public boolean DispErrorDialog(final eErrorTitle title_id, int result_code, final boolean exit_flag)
	{
		switch(title_id){
			case BIND: {
				m_DialogTitle = "初期化エラー"; 
				break;
			}
			case AUTH: {
				m_DialogTitle = "認証エラー"; 
				break;
			}
			case ISSUE: {
				m_DialogTitle = "購入エラー"; 
				break;
			}
			default: {
				m_DialogTitle = "エラー"; 
				break;
			}
		}
		
		// Parallel to message_buf: code i selects message i, so both arrays must keep the same
		// order and length.
		int result_code_buf[]  = { -99, 999, 998, -1, -2, -3, -4, -5, -6, -7, -8, -9, -98, -20, -21, -24, -90, -91};
		
		final String message_buf[] = {
			"エラーが発生しました。",
			"アプリ未インストール：au one Marketアプリケーションがインストールされていないため、接続できません。",
			"パーミッション未定義。",
			
			"通信エラー:通信に異常があり、利用できません。",
			"サーバエラー：au one Marketサーバでエラーが発生している為、利用できません。",
			"サーバメンテナンス中：au one Marketサーバーがメンテナンス中の為、利用できません。",
			"ユーザ認証エラー：認証できませんでした。",
			"バージョンアップ中：au one Marketアプリケーションのバージョンアップを実施中の為、利用できません。",
			"バージョンアップ未実施：au one Marketアプリケーションのバージョンアップが未実施の為、利用できません。",

			"不正アクセス。",
			"入力値エラー。",
			
			"CAPTHCA認証エラー：CAPTCHA認証エラーの為、利用できません。",
				
			"au one Market接続エラー：au one Marketアプリケーションとの接続が切れた為、利用できません。",
			"購入キャンセル：購入がキャンセルされました。",
			"購入済み：既に購入済みです。",
			"アイテム未登録。",
			"課金手段無しエラー：課金手段がない為、課金処理が行えません。",
			"利用限度額超過エラー：利用限度額が超過している為、課金処理が行えません。",
		};
		
		// For BIND, every code except -99 is shifted by 1000 before lookup. For example, bind
		// returning -1 becomes 999 and matches the second message, while -99 matches the first.
		if(title_id == eErrorTitle.BIND){
			if(result_code != -99){
				result_code += 1000;
			}
		}		
		
		// Used when no code matches; the loop stops at the first match.
		m_DialogMessage = "エラー。";
			
		for(int i = 0; i < message_buf.length; i++){
			if(result_code == result_code_buf[i]){				
				m_DialogMessage = message_buf[i];
				break;
			}
		}		

		if(exit_flag){
			m_DialogMessage += "\nアプリケーションを終了します。";
		}

		// The error layout ignores this flag, so it is cleared only so a later dialog does not
		// inherit it.
		m_DialogCancelable = false;
		// Set before posting to the UI thread, so a Unity poll right after this call already sees
		// a dialog open.
		s_DialogOpenFlag = true;
		
	    runOnUiThread(new Runnable() {
            public void run() 
            {
                showDialog(DIALOG_ERROR_ID);
            }
        });
		return true;
	}

	public boolean DispDialog(final String title_str, final String message_str)
	{	
		// A null cancel label gives a single-button dialog that cannot be cancelled.
		return DispDialog(title_str, message_str, "OK", null);
	}
	
	public boolean DispDialog(final String title_str, final String message_str, final String btn_ok, final String btn_cancel)
	{
		m_DialogTitle		= title_str;
		m_DialogMessage		= message_str;
		m_DialogBtnOK		= btn_ok;
		m_DialogBtnCancel	= btn_cancel;
		m_DialogCancelable	= (btn_cancel != null);
		
		s_DialogOpenFlag = true;
		
	    runOnUiThread(new Runnable() {
            public void run() 
            {
                showDialog(DIALOG_ALERT_ID);
            }
        });
		
		return true;
	}
	
	public boolean DispDialog_Jump()
	{
		return DispDialog("", "外部リンクへ移動します。よろしいですか？", "はい", "いいえ");
	}
	
	public boolean CheckDialogOpen()
	{
		return s_DialogOpenFlag;
	}
	
	public int GetDialogResult()
	{
		return s_DialogResult;
	}
		
	/*
	 *	ALML ライセンス認証
	 */
	public boolean Start_AuthorizeLicense(final String key, final String cache_sec, final String seed)
	{
		boolean ok = false;
		
		if(m_AlmlClient != null){					
			if(CreatePublicKey(key) != false){

				// cache_sec must be a decimal integer string, or Long.valueOf throws
				// NumberFormatException before the request is sent.
				Long sec = Long.valueOf(cache_sec);
				
				// Stored before the request so the callback compares against this seed.
				m_AuthorizeSeed = seed;
				m_AlmlClient.authorizeLicense(getPackageName(), m_AlmlCallback, sec, seed);
				ok = true;
			}
		}
				
		return ok;
	}
	
	/**
	 * Sends "true", "false" or "retry" under SetAuthorizeLicense, then the raw code. For
	 * createTime "100" and seed "abc", the license must decrypt to exactly "100abc". A zero code
	 * with a null or mismatching license gives "false" and an error dialog.
	 */
	private ALMLClient.IALMLClientCallback m_AlmlCallback = new ALMLClient.IALMLClientCallback(){
        public void onAuthorizeLicenseResult(
			int resultCode, 
			String license, 
			String createTime,
			Map<String, Object> resultInfo)
		{
			String res_mes = "false";

			if ((resultCode == 0) && (license != null)){
				String resultString = DecodeInfo(license);

				if ((resultString != null) && (resultString.equals(createTime + m_AuthorizeSeed))){
					res_mes = "true";			
				}
				if (res_mes != "true"){
					DispDialog("認証エラー", "認証エラー：アプリケーションを終了します。");
				}
			}
			else if (resultCode == -1){
				// Code -1 shows a retry message without the exit note.
				res_mes = "retry";
				DispDialog("認証エラー", "通信エラー。リトライします。");
			}
			else {
				res_mes = "false";
				DispErrorDialog(eErrorTitle.AUTH, resultCode, true);					
			}
		
			UnityPlayer.UnitySendMessage(m_SendMessageObjectName, "SetAuthorizeLicense", res_mes);
			
			SendResultCode(resultCode);
		}
	};	
	
	/*
	**  ALML アイテム購入 
	*/
	public boolean Start_IssueReceipt(final String key, final String itemID)
	{
		return Start_IssueReceipt (key, itemID, null, null);
	}
	
	public boolean Start_IssueReceipt(final String key, final String itemID, final String commodityID)
	{
		return Start_IssueReceipt (key, itemID, commodityID, null);
	}
		
	/**
	 * The shorter overloads pass null for commodityID and summary.
	 */
	public boolean Start_IssueReceipt(final String key, final String itemID, final String commodityID, final String summary)
	{		
		boolean ok = false;
		
		if(m_AlmlClient != null){					
			if(CreatePublicKey(key) != false){
				
				m_AlmlClient.issueReceipt(
							getPackageName(), 					// 必須
							m_ItemReceiptCallback, 				// 必須
							itemID,								// 必須
							commodityID,						// 任意
							summary);							// 任意
				ok = true;
			}
		}

		return ok;
	}


	public boolean Start_ConfirmReceipt(final String key, final String itemID)
	{
		return Start_ConfirmReceipt(key, itemID, null);
	}
	
	public boolean Start_ConfirmReceipt(final String key, final String itemID, final String commodityID)
	{
		boolean ok = false;
		
		if(m_AlmlClient == null){
			ok = false;
		}
		else if(CreatePublicKey(key) == false)
		{
			ok = false;
		}
		else{
			m_AlmlClient.confirmReceipt(
				getPackageName(), 
				m_ItemReceiptCallback,
				itemID,
				null,
				commodityID,
				1);
			ok = true;
		}
		return ok;
	}
	
	/**
	 * No key is parsed here, and Unity learns the outcome only through SetResultCode.
	 */
	public boolean Start_InvalidateItem(final String itemID)
	{
		boolean ok = false;
		
		if(m_AlmlClient == null){
			ok = false;
		}
		else{
			m_AlmlClient.invalidateItem(
				getPackageName(), 
				m_ItemReceiptCallback,
				itemID,
				null, 
				null
			);
			ok = true;
		}
		return ok;
	}
	
	/*
	**  ALMLClient コールバックメソッド
	**	このクラスでアイテムの課金処理に関するコールバックを受け取る
	*/
	private ALMLClient.IItemReceiptCallback m_ItemReceiptCallback = new ALMLClient.IItemReceiptCallback() {

		public void onUpdateReceiptResult(
			int resultCode, 			// ※必須：結果コード (0 : 正常終了)
			String receipt,
			String signature,
			Map<String, Object> resultInfo)
		{
		}

		// Sends the receipt itself when the decrypted signature equals the receipt's MD5 hex. Code
		// -20 gives "false" with no dialog; -21 gives "already" plus a dialog; any other failure
		// gives "false" plus a dialog without the exit note.
		public void onIssueReceiptResult(
			int resultCode,
			String receipt,
			String signature,			// receipt の MD5 ハッシュを暗号化したもの
			Map<String, Object> resultInfo)
		{
			String res_mes = "false";			
		
			if (resultCode == 0) {
				
				String decode_hash = DecodeInfo(signature);
				if(CheckHash(decode_hash, receipt)){
					
					res_mes = receipt;
				}
			}
			else if (resultCode == -20) {
				
				res_mes = "false";
			}
			else {
				
				if (resultCode == -21){	
					res_mes = "already";
				}
				DispErrorDialog(eErrorTitle.ISSUE, resultCode, false);	
			}
		
			UnityPlayer.UnitySendMessage(m_SendMessageObjectName, "SetIssueReceipt", res_mes);
			SendResultCode(resultCode);
		}

		// Same signature check as the issue callback, but failures send "false" and show no
		// dialog.
		public void onConfirmReceiptResult(
			int resultCode, 		// ※必須：結果コード (0 : 正常終了)
			String receipt,
			String signature,		// receipt の MD5 ハッシュを暗号化したもの
			Map<String, Object> resultInfo)
		{
			String res_mes = "false";			
		
			if (resultCode == 0) {
				
				String decode_hash = DecodeInfo(signature);				
				if(CheckHash(decode_hash, receipt)){
					
					res_mes = receipt;
				}
			}
	
			UnityPlayer.UnitySendMessage(m_SendMessageObjectName, "SetConfirmReceipt", res_mes);
			SendResultCode(resultCode);
		}

		public void onInvalidateItemResult(
			int resultCode,			// ※必須：結果コード (0 : 正常終了)				
			Map<String, Object> resultInfo)
		{
			SendResultCode(resultCode);
		}
	};

	private void SendResultCode(int result_code)
	{
		// Unity receives the code as a decimal string, for example -21 as "-21".
		String result_code_string = String.valueOf(result_code);
		Log.d("KiwiActivity", "result code :" + result_code_string);
		UnityPlayer.UnitySendMessage(m_SendMessageObjectName, "SetResultCode", result_code_string);
	}
   	
    /**
     * Parses the Base64 text as an X.509 encoded RSA public key. On an algorithm or key spec error
     * it returns false and leaves m_PublicKey unchanged.
     */
    private boolean CreatePublicKey(final String public_key) {
    
    	boolean ok = false;
    	
        byte[] decodePublicKey = Base64.decode(public_key, 2);
        
        try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(decodePublicKey);
	        m_PublicKey = keyFactory.generatePublic(publicKeySpec);
			
			ok = true;
		} catch (NoSuchAlgorithmException e) {
			
		} catch (InvalidKeySpecException e) {
		}
		
		return ok;
    }
        
    /**
     * Decrypts with m_PublicKey using RSA with PKCS1 padding and builds text in the default
     * charset. Any cipher setup or decryption error returns null, which both callers treat as a
     * mismatch.
     */
    private String DecodeInfo(final String base) {
    
		String ret_string = null;
		
        byte[] base64decode = Base64.decode(base, 2);
        Cipher cipher;
        
        try {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		} catch (NoSuchAlgorithmException e) {
			
			return ret_string;
		} catch (NoSuchPaddingException e) {
			
			return ret_string;
		}
        
        try {
			cipher.init(Cipher.DECRYPT_MODE, m_PublicKey);
		} catch (InvalidKeyException e) {
			
			return ret_string;
		}
 
        byte[] decode;
        
        try {
			decode = cipher.doFinal(base64decode);
		} catch (IllegalBlockSizeException e) {
			
			return ret_string;
		} catch (BadPaddingException e) {

			return ret_string;
		}

        ret_string = new String(decode);
        
        return ret_string;
    }
            
    /**
     * Returns false for a null hash or receipt, and otherwise compares them exactly, case
     * included.
     */
    private boolean CheckHash(final String tgtHash, final String receipt) {

    	boolean ok = false;
    	
    	if( (tgtHash != null) && (receipt != null) ){
    		
			MessageDigest digest;
			
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e1) {
			
				return ok;
			}
			
			digest.update(receipt.getBytes());
			
			byte[] hashedReceiptB = digest.digest();
			
			StringBuffer hexString = new StringBuffer();
			
			for (int i = 0; i < hashedReceiptB.length; i++) {
				// Pads each byte to two lowercase hex digits: byte 0x0a becomes "0a", so a 16-byte
				// MD5 always gives 32 characters.
				if ((hashedReceiptB[i] & 0xff) < 0x10) {
					hexString.append("0" + Integer.toHexString(hashedReceiptB[i] & 0xff));
				} else {
					hexString.append(Integer.toHexString(hashedReceiptB[i] & 0xff));
				}
			}
			
			String hashedReceipt =  hexString.toString();
			
			if (hashedReceipt.equals(tgtHash)) {
				ok = true;
			}
    	}
    	
    	return ok;
    }
}
