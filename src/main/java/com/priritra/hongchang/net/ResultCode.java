package com.priritra.hongchang.net;

/**
 * 返回码
 */
public interface ResultCode {
    int SYSTEM_ERROR = -1;//系统错误
    int SUCCESS = 1;//操作成功
    int APPID_EMPTY = 10001;//APPID为空
    int PARSE_ERROR = 10002;//解析错误

    int FILE_UPLOAD_ERROR = 10003;// 文件上传限制
    int FILE_UPLOAD_FAIL = 10004;// 文件上传失败
    int FILE_SIZE_EXCEED = 10005;//限制上传大小
    int FILE_UPLOAD_NOT_FOUND  = 10006;//找不到上传文件

    int PARAMETER_EMPTY = 10007;// 参数为空
    int FORMAT_ERROR = 10008; //格式错误
    int REGISTER_FAILED = 10009;//注册失败

    int TOKEN_INVALID = 10010;//无效的Token结果码
    int PARAMETER_ERROR = 10011;// 参数错误结果码
    int USER_NOT_CERT = 10012; // 用户未认证
    int VERIFY_SMS_SENT = 10013;// 验证短信已发送
    int VERIFY_FAILED = 10014;//验证失败
    int VERIFY_SMS_EXPIRED = 10015;// 验证短信过期（待验证）
    int ALLOW_CODE_EXPIRED = 10016;//白名单复核码过期
    int ALLOW_CODE_SENT = 10017; //白名单复核码已发送
    int USER_REGISTERED = 10018;// 用户已注册
    int USER_NOT_EXIST = 10019;//用户不存在
    int ERROR_PROFILE = 10020; //资料错误
    int USER_NOT_AUTH = 10021; // 用户尚未认证成功

    int HAS_BEEN_BLACKLIST = 10025; //用户已经是对方黑名单用户

    int VERIFY_ONGOING = 10049; //正在审核中
    int DATA_NOT_EXIST = 10057; // 数据不存在

    int LOW_BALANCE = 10031; //摇骰子时余额不足
    int LOW_APPOINT_MONEY = 10033;
    int VIOLATE_GAME_RULE = 10034; // 违反摇骰游戏规则
    int GAME_TIMEOUT = 10035; // 摇骰游戏过期
    int BALANCE_CANNOT_PAY_X2 = 10055;// 余额不够支付(x2)

    int STATUS_PARTY_JOIN_FULL = 10056; //派对已被其他人加入
    int STATUS_PARTY_PERSON_EXCEED = 10061; //派对人数已超过上限
    int CANNOT_CANCEL_PARTY_HAS_CONFIRM = 10062; //有人确认了约定，不能取消派对
    int CANNOT_APPOINT_PARTY_CONFIRM_TIMEOUT = 10063; //约定过期 -派对无人确认
    int PARTY_ONGOING = 10064; //派对进行中，不能取消
    int PARTY_CANCELED = 10074; //派对被主播取消
    int PARTY_END = 10075; //派对结束
    int PARTY_JOIN_EXCEED_3_TIMES = 10076; //同一个派对加入超过3次
    int CANNOT_JOIN_SELF_PARTY = 10077; //不能加入自己的派对
    int PARTY_JOINED = 10078; //25分钟内已加入过派对
    int PARTY_CANNOT_CANCEL = 10079; //加入的派对不能取消


}
