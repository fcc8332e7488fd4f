// Stand-in for the Umeng social SDK: the platforms to sign in with or share to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA,
    QQ,
    QZONE,
    WEIXIN,
    WEIXIN_CIRCLE
}
