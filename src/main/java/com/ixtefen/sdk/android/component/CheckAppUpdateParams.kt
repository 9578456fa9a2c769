package com.ixtefen.sdk.android.component

/** The parameters to check app updates. */
public class CheckAppUpdateParams
