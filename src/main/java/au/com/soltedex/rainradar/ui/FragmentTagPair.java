/*
 * Pairs a fragment with a tag string, both held as public fields.
 */
package au.com.soltedex.rainradar.ui;

import androidx.fragment.app.Fragment;

public class FragmentTagPair {
	public String mTag;
	public Fragment mFragment;

	public FragmentTagPair(Fragment fragment, String tag) {
		mFragment = fragment;
		mTag = tag;
	}
}
