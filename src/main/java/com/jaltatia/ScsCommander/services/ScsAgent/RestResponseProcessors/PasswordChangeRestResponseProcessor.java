/*
 * Sends a password-change REST POST with an empty body and turns the outcome into intent extras
 * for the result receiver. The new password is URL-encoded into the command path. The old password
 * goes to the base class as the password used for HTTP authorization. On success the result extra
 * is set to success. On error the HTTP status is mapped to a ChangePasswordResultEnum value, and,
 * unless the old password was rejected, the response body is parsed for password complexity limits
 * before the base error path runs.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.RestResponseProcessors;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.RestClient;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.utils.RestCommandUtil;

import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageFactory;
import org.renratro.commons.paucparser.PaucMessageFactory.ValidityCheckMode;
import org.renratro.commons.paucparser.messages.PasswordComplexityRulesResponse;
import org.renratro.commons.paucparser.messages.complextypes.ChangePasswordResult;
import org.renratro.commons.paucparser.messages.complextypes.ChangePasswordResult.ChangePasswordResultEnum;

public class PasswordChangeRestResponseProcessor extends RestResponseProcessor
{
	private static ScsLog Log = new ScsLog(PasswordChangeRestResponseProcessor.class);
	
	
	public PasswordChangeRestResponseProcessor(String oldPassword, String newPassword,
			ScsResultListener scsResultListener, int commandTimeoutMs) throws Exception {
		// URL encoding stops characters such as '&', '/' or spaces in the new password from
		// changing the command path. Any checked exception from the encoding escapes through the
		// constructor's throws clause.
		super(  scsResultListener,
				RestCommandUtil.getCommand(RestCommandUtil.RestCommand.CHANGE_PASSWORD) + URLEncoder.encode(newPassword, "UTF-8"), // password must be URL encoded
				RestClient.HttpMethod.HTTP_POST,
				"", // Empty body
				commandTimeoutMs,
				"ChangePasswordResult",			// PaucMessage name
				oldPassword);
	}

	@Override
	public void sendResponse(Context context, ScsResult result)
	{
		// Uses the same extra key as the error path, so a receiver reads the outcome from one key
		// in both cases.
		getIntent().putExtra("change_password_result_extra", ChangePasswordResult.ChangePasswordResultEnum.success.toString());
		super.sendResponse(context, result);
	} 

	@Override
	public void sendErrorResponse(Context context, ScsResult result, HttpResponse restHttpResponse, String errorText)
	{
		ChangePasswordResultEnum pwdChangeResult = ChangePasswordResultEnum.NOT_INITIALIZED;
		// A missing response maps to -1, which falls to the default case and leaves the result
		// NOT_INITIALIZED. For example, a 452 reply becomes tooShort, a 454 becomes lockedOut, and
		// an unlisted 500 stays NOT_INITIALIZED.
		int statusCode = (null != restHttpResponse) ? restHttpResponse.getStatusLine().getStatusCode() : -1;
		
		switch (statusCode)
		{  
			case 401:
				pwdChangeResult = ChangePasswordResultEnum.invalidOldPassword;
				break;
			case 200:
				pwdChangeResult = ChangePasswordResultEnum.success;
				break;
			case 450:
				pwdChangeResult = ChangePasswordResultEnum.trivial;
				break;
			case 451:
				pwdChangeResult = ChangePasswordResultEnum.isOldPassword;
				break;
			case 452:
				pwdChangeResult = ChangePasswordResultEnum.tooShort;;
				break;
			case 453:
				pwdChangeResult = ChangePasswordResultEnum.tooLong;;
				break;
			case 454:
				pwdChangeResult = ChangePasswordResultEnum.lockedOut;
				break;
			default:
				Log.e("ScsCommander", "sendErrorResponse: unknown status code " + statusCode);
				break;
		}
		
		Log.e("ScsCommander", "sendErrorResponse: Status code: " + statusCode + "; mapped pwdChangeResult: " + pwdChangeResult.toString());
		
		// The result extra is written before the body is read, so a failed or unexpected body
		// still leaves the mapped result in the intent.
		getIntent().putExtra("change_password_result_extra", pwdChangeResult.toString());

		// We got password complexity information in the body
		if(ChangePasswordResultEnum.invalidOldPassword != pwdChangeResult)
		{

			HttpEntity entity;

			// The entity is read only after the response is known to be non-null, so a missing
			// response skips body parsing but still reaches the base error call.
			if((null != restHttpResponse) && (null != (entity = restHttpResponse.getEntity())))
			{
				String responseStr = null;
				try
				{
					responseStr = EntityUtils.toString(entity);

					Log.d("ScsCommander", "sendErrorResponse: body is '" + responseStr + "'");

					if(null != responseStr && (responseStr.length() > 0))
					{
						// Any exception from reading the entity or parsing the message lands in
						// the catch below and is only logged. The length and complexity extras are
						// then left out, while the result extra set earlier remains.
						PaucMessage paucResponse = PaucMessageFactory.createMessage(responseStr, ValidityCheckMode.ALWAYS_EXCEPT_FAILURE_RESPONSES);

						if(paucResponse instanceof PasswordComplexityRulesResponse)
						{
							PasswordComplexityRulesResponse response = (PasswordComplexityRulesResponse)paucResponse;

							// The three limits travel as separate extras. For example, a 452
							// tooShort reply that carries complexity rules lets the receiver show
							// the minimum length next to the error.
							getIntent().putExtra("MINIMUM_PWD_LENGTH_RESULT_EXTRA", response.getMinPasswordLength());
							getIntent().putExtra("MAXIMUM_PWD_LENGTH_RESULT_EXTRA", response.getMaxPasswordLength());
							getIntent().putExtra("MINIMUM_PWD_COMPLEXITY_RESULT_EXTRA", response.getMinPasswordComplexity());
						}
						else
						{
							Log.e("ScsCommander", "sendErrorResponse: invalid message in response: " + paucResponse.getClass().getSimpleName());
						}
					}
				}
				catch (Exception e)
				{
					Log.e("ScsCommander", "sendErrorResponse: caught exception " + e.getMessage(), e);
				}
			}
		}
		
		// Finally call parent implementation
		sendErrorResponse(context, result, errorText);
	}

	@Override
	public boolean parseSuccessfulResponse(HttpResponse httpUrlConnection)
	{
		// Returns true without reading the body, unlike the base class, which returns false.
		return true;
	}
}
