// Stand-in adjustments of Branch's start for this host under Robolectric: its link server is BranchLinkServer, no app store gives an install referrer, and each app start gets its own Branch.
package stubs.branch;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import io.branch.referral.Branch;
import io.branch.referral.PrefHelper;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(Branch.class)
public class ShadowBranch {

	@Implementation
	protected static Branch getAutoInstance(Context context) throws ReflectiveOperationException {
		// Branch keeps one instance per process, bound to the first Application it saw; Robolectric
		// runs one Application per test in the same JVM, so an instance of an earlier one is dropped
		// as a new process would start without it.
		Branch current = Branch.getInstance();
		if (current != null && current.getApplicationContext() != context.getApplicationContext()) {
			// shutDown() also closes the old instance's preference editor, while that instance's last
			// request may still be answered on another thread: the editor is left open for it.
			Field instanceField = PrefHelper.class.getDeclaredField("prefHelper_");
			Field editorField = PrefHelper.class.getDeclaredField("prefsEditor_");
			instanceField.setAccessible(true);
			editorField.setAccessible(true);
			Object oldPrefHelper = instanceField.get(null);
			Object oldEditor = oldPrefHelper == null ? null : editorField.get(oldPrefHelper);
			reflector(BranchReflector.class).shutDown();
			if (oldPrefHelper != null) {
				editorField.set(oldPrefHelper, oldEditor);
			}
		}
		// No app store runs here to give an install referrer (and the JVM, unlike ART, fails on
		// Branch's optional Huawei/Samsung/Xiaomi referrer classes), so Branch is told not to wait
		// for one, which is what an app without the Play Store referrer gets.
		Branch.setPlayStoreReferrerCheckTimeout(0);
		BranchLinkServer.start();
		return reflector(BranchReflector.class).getAutoInstance(context);
	}

	@ForType(Branch.class)
	interface BranchReflector {

		@Static
		void shutDown();

		@Static
		@Direct
		Branch getAutoInstance(Context context);
	}
}
