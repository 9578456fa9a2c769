package com.ixtefen.sdk.android.payment
