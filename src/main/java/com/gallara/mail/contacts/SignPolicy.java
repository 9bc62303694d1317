/*
 * Offers two signing choices, each paired with a string resource label. toViewItems returns one
 * LabeledValue per constant, ALWAYS first and NEVER second, built with the given Context.
 */
package com.gallara.mail.contacts;

import android.content.Context;

import com.gallara.mail.R;
import com.gallara.mail.view.LabeledValue;

import java.util.ArrayList;
import java.util.List;

public enum  SignPolicy
{
    ALWAYS(R.string.always),
    NEVER(R.string.never);

    private int labelRes;

    private SignPolicy(int labelRes){
        this.labelRes = labelRes;
    }

    public final int getLabelRes() {
        return labelRes;
    }

    public static List toViewItems(Context c){
        List items = new ArrayList();
        for(SignPolicy policy : values()){
            items.add(new LabeledValue<SignPolicy>(policy, policy.labelRes, c));
        }
        return items;
    }

}
