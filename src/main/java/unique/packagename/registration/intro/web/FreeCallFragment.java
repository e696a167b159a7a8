/*
 * First web intro page: page number 1 gets the end label, and IntroFragment loads this address
 * into the WebView.
 */
package unique.packagename.registration.intro.web;

import android.content.Context;

public class FreeCallFragment extends IntroFragment {
	
	@Override
	public String getName(Context context) {
		return null;
	}

	@Override
	public int getPageNumber() {
		return 1;
	}

	@Override
	public String getPageUrl() {
		return "https://www.voip-app.example/intro1.html";
	}
}
