/*
 * Tests the soft keyboard proxy through its hidden EditText, read by reflection, with the two
 * native text callbacks recorded. show puts the given text into the field and makes it visible.
 * Edits to the field are reported as inserted text and as a backward-delete count. Enter or Back
 * then hides the field. dispatchKeyCode feeds raw key codes to the proxy.
 */
package com.talrevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import com.talrevex.spacecc.GameActivity;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoftKeyboardProxyTest.Natives.class)
public class SoftKeyboardProxyTest {
	@Implements(SoftKeyboardProxy.class)
	public static class Natives {
		static List<String> calls = new ArrayList<>();
		@Implementation protected void JNIonDeleteBackward(int n) { calls.add("del " + n); }
		@Implementation protected void JNIonInputText(String s) { calls.add("text " + s); }
	}

	@Test
	public void typeDeleteAndHide() throws Exception {
		GameActivity act = Robolectric.buildActivity(GameActivity.class).setup().get();
		Field f = GameActivity.class.getDeclaredField("mSoftKeyboard");
		f.setAccessible(true);
		SoftKeyboardProxy kb = (SoftKeyboardProxy) f.get(act);
		f = SoftKeyboardProxy.class.getDeclaredField("mTextInputWidget");
		f.setAccessible(true);
		EditText field = (EditText) f.get(kb);
		Natives.calls.clear();

		// Both keys run the same edit. Appending "s" to "name" records "text s", and deleting the
		// first two characters records "del 2".
		for (int key : new int[] {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BACK}) {
			kb.show("name");
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("name", field.getText().toString());
			assertEquals(View.VISIBLE, field.getVisibility());
			field.append("s");
			field.getText().delete(0, 2);
			// The key-up event must be consumed (return true), and after idling the field is
			// invisible.
			assertTrue(field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.INVISIBLE, field.getVisibility());
		}
		assertEquals(Arrays.asList("text s", "del 2", "text s", "del 2"), Natives.calls);

		Natives.calls.clear();
		kb.show("ab");
		// In Android, 67 is KEYCODE_DEL and 66 is KEYCODE_ENTER. So one backward delete is
		// recorded, with no text, and then Enter hides the field.
		kb.dispatchKeyCode(67);
		kb.dispatchKeyCode(66);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("del 1"), Natives.calls);
		assertEquals(View.INVISIBLE, field.getVisibility());
	}
}
