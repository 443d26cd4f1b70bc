package com.braneza.ecmobile.fragment;

import com.braneza.BeeFramework.fragment.BaseFragment;

/** The profile page; here only the flag that tells it to reload. */
public class E0_ProfileFragment extends BaseFragment {
	public static boolean isRefresh;
}
