package com.google.android.gms.dynamic;

import android.content.Context;
import android.view.View;

import com.google.android.gms.common.GooglePlayServicesUtil;

final class zza$5 implements View.OnClickListener {
    Context val$zzamt;
    int val$zzbom;

    @Override
    public void onClick(View view) {
        // Starts whatever Intent zzfm returns for val$zzbom, with val$zzamt as the launching
        // context.
        val$zzamt.startActivity(GooglePlayServicesUtil.zzfm(val$zzbom));
    }
}
