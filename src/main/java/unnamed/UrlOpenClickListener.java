/*
 * Handles a view click by decoding a Base64-embedded address and asking the system to open it with
 * whichever app handles viewing that URI.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

public class UrlOpenClickListener implements View.OnClickListener
{
	@Override
	public void onClick(View view)
	{
		var encoded = Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", Base64.DEFAULT);
		var url = Uri.parse(new String(encoded));
		var intent = new Intent(Intent.ACTION_VIEW).setData(url);
		// Without this flag, startActivity throws when the view's context is not an Activity, such
		// as an application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		view.getContext().startActivity(intent);
	}
	
}
