// Stand-in for the support library's start-activity call: hands on to Context.startActivity.
package a.a.a.b;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class a_2 {
	public static void a(Context context, Intent intent, Bundle options) {
		context.startActivity(intent, options);
	}
}
