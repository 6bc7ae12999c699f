/*
 * Clears the session's account once a sign-out task completes, whether it succeeded or failed; the
 * helper passed to the constructor is not kept.
 */
package com.privirix.qcsdk.core;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class SignOutCompleteListener implements OnCompleteListener<Void> {
	public SignOutCompleteListener(GoogleSignInHelper googleSignInHelper) {}

	@Override
	public void onComplete(@NonNull Task<Void> task) {
		Session.instance.clearAccount();
	}
}
