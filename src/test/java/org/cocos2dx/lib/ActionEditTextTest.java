/*
 * Checks that ActionEditText's input connection keeps the IME action but drops
 * IME_FLAG_NO_ENTER_ACTION: with DONE and that flag set, the EditorInfo it fills must hold exactly
 * IME_ACTION_DONE.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionEditTextTest {

    @Test
    public void inputConnectionKeepsTheActionButClearsNoEnterAction() {
        ActionEditText editText = new ActionEditText(RuntimeEnvironment.getApplication());
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        EditorInfo info = new EditorInfo();
        editText.onCreateInputConnection(info);

        assertEquals(EditorInfo.IME_ACTION_DONE, info.imeOptions);
    }
}
