/*
 * Supplies the fragment, tag and total count for each navigator position.
 */
package com.galdanix.main.utils;

import androidx.fragment.app.Fragment;

public interface FragmentNavigatorAdapter {

    Fragment onCreateFragment(int position);

    String getTag(int position);

    int getCount();
}
