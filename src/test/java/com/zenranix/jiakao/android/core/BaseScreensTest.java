/*
 * Checks that the shared list activity refuses a list type it does not know: started with such a
 * type, it finishes during create.
 */
package com.zenranix.jiakao.android.core;

import android.content.Intent;

import com.zenranix.jiakao.android.CommonList;
import com.zenranix.jiakao.android.data.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * The generic list page every list screen uses.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {

    @Test
    public void listPageWithAnUnknownTypeClosesWithoutLoading() {
        // 4242 has no list behind it, so the activity must close without loading anything.
        Intent intent = new Intent(MyApplication.getInstance(), CommonList.class).putExtra("__list_type__", 4242);
        CommonList list = Robolectric.buildActivity(CommonList.class, intent).create().get();
        assertTrue(list.isFinishing());
    }
}
