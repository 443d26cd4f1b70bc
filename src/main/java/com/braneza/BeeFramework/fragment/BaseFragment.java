package com.braneza.BeeFramework.fragment;

import android.app.Fragment;

/** Base of every fragment. */
public class BaseFragment extends Fragment {
}
