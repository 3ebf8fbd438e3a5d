package com.google.android.datatransport.cct.f;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class j {
    public abstract List<m> c();

    public static com.google.firebase.l.a b() {
        com.google.firebase.l.i.d_2 builder = new com.google.firebase.l.i.d_2();
        builder.g(b.a_5);
        builder.h(true);
        return builder.f();
    }

    public static j a(List<m> list) {
        return new d_2(list);
    }
}
