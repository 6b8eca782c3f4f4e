/*
 * Integer mode constants that ContentTransformUtils.scale switches on to size content against its
 * boundary.
 */
package com.Generic.NVRMobileV2.widget;

public interface Scale {
    public final static int  AUTO  =0;
    public final static int  FIT_HEIGHT=1;
    public final static int  FIT_WIDTH=2;
    public final static int  FIT_SCREEN_INSIDE =3;//整个画面显示在框内
    public final static int  FIT_SCREEN_CROP =4;//整个画面显示满框,可能有裁剪画面之左右或上下
    }
