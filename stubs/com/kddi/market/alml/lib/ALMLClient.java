/*
 * Stand-in for the au one Market ALML client (com.kddi.market.alml.lib.ALMLClient), a licence and billing
 * service that can't be had here. Each request answers at once through its callback on the caller's thread:
 * the licence is always refused (-4) and purchases answer unpaid (-20 issue, -24 confirm and invalidate);
 * -98 while not bound. Only a test's own call to setPaidAnswer gives a paid answer (0 with its receipt and
 * signature) until an invalidate clears it. It makes no key and signs nothing.
 */
package com.kddi.market.alml.lib;

import android.content.Context;

import java.util.Map;

public class ALMLClient
{
	public interface IALMLClientCallback
	{
		void onAuthorizeLicenseResult(int resultCode, String license, String createTime, Map<String, Object> resultInfo);
	}

	public interface IItemReceiptCallback
	{
		void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);

		void onIssueReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);

		void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);

		void onInvalidateItemResult(int resultCode, Map<String, Object> resultInfo);
	}

	private static final int RESULT_OK = 0;
	private static final int RESULT_AUTH_ERROR = -4;
	private static final int RESULT_CANCEL = -20;
	private static final int RESULT_NO_ITEM = -24;
	private static final int RESULT_UNBOUND = -98;

	private static String s_PaidReceipt = null;
	private static String s_PaidSignature = null;

	private boolean m_Bound = false;

	/** For tests only: the receipt and signature that the next purchases answer with; null is unpaid. */
	public static void setPaidAnswer(String receipt, String signature)
	{
		s_PaidReceipt = receipt;
		s_PaidSignature = signature;
	}

	public int bind(Context context)
	{
		m_Bound = true;
		return RESULT_OK;
	}

	public void unbind()
	{
		m_Bound = false;
	}

	public void authorizeLicense(String packageName, IALMLClientCallback callback, Long cacheSec, String seed)
	{
		callback.onAuthorizeLicenseResult(m_Bound ? RESULT_AUTH_ERROR : RESULT_UNBOUND, null, null, null);
	}

	public void issueReceipt(String packageName, IItemReceiptCallback callback, String itemId, String commodityId, String summary)
	{
		if (isPaid()) {
			callback.onIssueReceiptResult(RESULT_OK, s_PaidReceipt, s_PaidSignature, null);
		}
		else {
			callback.onIssueReceiptResult(m_Bound ? RESULT_CANCEL : RESULT_UNBOUND, null, null, null);
		}
	}

	public void confirmReceipt(String packageName, IItemReceiptCallback callback, String itemId, String receiptId, String commodityId, int count)
	{
		if (isPaid()) {
			callback.onConfirmReceiptResult(RESULT_OK, s_PaidReceipt, s_PaidSignature, null);
		}
		else {
			callback.onConfirmReceiptResult(m_Bound ? RESULT_NO_ITEM : RESULT_UNBOUND, null, null, null);
		}
	}

	public void invalidateItem(String packageName, IItemReceiptCallback callback, String itemId, String receiptId, String commodityId)
	{
		if (isPaid()) {
			setPaidAnswer(null, null);
			callback.onInvalidateItemResult(RESULT_OK, null);
		}
		else {
			callback.onInvalidateItemResult(m_Bound ? RESULT_NO_ITEM : RESULT_UNBOUND, null);
		}
	}

	private boolean isPaid()
	{
		return m_Bound && s_PaidReceipt != null;
	}
}
