// Stand-in for DataDome's captcha screen (co.datadome.sdk.CaptchaActivity); it is never started
// here, as the interceptor stand-in challenges no request.
package co.datadome.sdk;

import android.app.Activity;

public class CaptchaActivity extends Activity {
}
