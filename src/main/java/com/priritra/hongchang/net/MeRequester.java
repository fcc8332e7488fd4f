/*
 * Builds POST requests for the current user's profile, verification, feedback, balance, recharge,
 * withdrawal and record queries, each sent through the helper inherited from BaseRequester. Every
 * public method follows the same steps: ask the helper for a map of common fields, add the
 * endpoint's own fields, then post it under a caller-chosen requestCode, which the callback given
 * to the constructor can use to tell replies apart. Several operations share the endpoint
 * User/Approve/approveoperate and differ only in the "optyle" value: 1 full verification, 2
 * medals, 3 labels, 4 feedback, 5 to 15 single profile fields.
 */
package com.priritra.hongchang.net;

import android.content.Context;

import com.calvano.lib.net.RequestCallback;
import com.priritra.hongchang.entity.MedalInfo;
import com.priritra.hongchang.entity.SelfDetail;

import java.util.List;
import java.util.Map;

public class MeRequester extends BaseRequester {

    /**
     * The context and callback go straight to BaseRequester; this class keeps no state of its own.
     */
    public MeRequester(Context context, RequestCallback callback){
        super(context, callback);
    }

    /**
     * 获取用户自己的详情
     * @param dataType 0,用户基础信息，包括hot_text(标签),module_flag(模块标志0无,足额认证1,代言风采2）
     *                 1,验证字段,label,headerurl,face
     *                 2,全部信息
     */
    public void requestSelfDetail(int dataType, int requestCode) {
        // Passing true asks the helper to add the userid field to the common fields;
        // requestHotLabels below is the only method here that uses the form without it.
        Map<String,Object> map = mRequestHelper.createRequestDataMap(true);
        map.put("datatype", dataType);
        mRequestHelper.makePostRequest("User/Personalcenter/finduserinfo",map,requestCode);
    }

    /**
     * 获取热门标签
     * @param requestCode
     */
    public void requestHotLabels(int requestCode){
        // The no-argument form leaves out userid, so this lookup is not tied to the signed-in
        // user.
        Map<String,Object> map = mRequestHelper.createRequestDataMap();
        map.put("type", 1);
        mRequestHelper.makePostRequest("User/Sign/signmatching",map,requestCode);
    }

    /**
     * 更新个人资料 ,分别对应 编辑页选项中除认证信息以外的信息：名字，城市，年龄，身高。。。等
     *
     * @param type      更新类型 5,昵称，6签名，7性别，8城市，9身高，10体重，
     *                  11职业，12学校，13星座，14年龄信息，15个人头像
     * @param value     该类型对应的更新值
     * @param requestCode
     */
    public void updateSelfDetail(int type, Object value, int requestCode){
        Map<String,Object> map = mRequestHelper.createRequestDataMap(true);
        map.put("optyle", type);
        // The array order must mirror the type codes, because index = type - 5; inserting or
        // reordering an entry would shift every later code onto the wrong field.
        String[] keys = new String[]{"username","signature","sex","city","height","weight","profession","school","starsign","age","headerurl"};
        // Any type outside 5 to 15 falls outside the 11 entries and throws
        // ArrayIndexOutOfBoundsException before anything is sent; for example, type 8 gives index
        // 3, key "city", and type 15 gives index 10, key "headerurl".
        String autoKey = keys[type - 5];
        // value is stored exactly as given, with no conversion or null check.
        map.put(autoKey, value);
        mRequestHelper.makePostRequest("User/Approve/approveoperate",map,requestCode);
    }

    /**
     * 勋章认证，必须填写一个，但可以多个一起填写
     * @param wechatUrl 微信
     * @param liveUrl 直播
     * @param taobaoUrl 淘宝
     * @param requestCode
     */
    public void updateMedal(String wechatUrl,String liveUrl,String taobaoUrl,int requestCode){
        Map<String,Object> map = mRequestHelper.createRequestDataMap(true);
        // optyle 2 marks a medal update on the shared endpoint; all three keys are put into the
        // map even when an argument is null.
        map.put("optyle", 2);
        map.put("taobaoicon",taobaoUrl);
        map.put("weiboicon",wechatUrl);
        map.put("roomicon",liveUrl);
        mRequestHelper.makePostRequest("User/Approve/approveoperate",map,requestCode);
    }

    /**
     * 提交完整的认证信息
     * @param selfDetail 基础信息
     * @param medalInfoList 勋章列表
     * @param photoList 风采照
     * @param requestCode
     */
    public void commitVerifyInfo(SelfDetail selfDetail, List<MedalInfo> medalInfoList, List<String> photoList, int requestCode) {
        Map<String,Object> map = mRequestHelper.createRequestDataMap(true);
        //optype:认证类型 1,头像、视频验证必填。2，返回值
        map.put("optyle", 1);
        //photourl:更新的相册url（首张照片为头像，存在多张时以|隔开）
        map.put("photourl", convertList2String(photoList));
        // A null selfDetail leaves out every profile field, so only the photos and medals are
        // submitted.
        if(selfDetail != null){
            // keys and values are parallel arrays matched by index; both must keep the same length
            // and order, or a getter's value lands under the wrong field name.
            String[] keys = new String[]{"username","signature","sex","city","height","weight","profession","school","starsign","age","headerurl","label"};
            Object[] values = new Object[]{selfDetail.getUsername(),selfDetail.getSignature(),selfDetail.getSex(),selfDetail.getCity()
                    ,selfDetail.getHeight(),selfDetail.getWeight(),selfDetail.getProfession(),selfDetail.getSchool()
                    ,selfDetail.getStarsign(),selfDetail.getAge(),selfDetail.getHeaderurl(),selfDetail.getLabel()};
            for (int i = 0; i < keys.length; i++) {
                map.put(keys[i],values[i]);
            }
        }

        // A null list adds no medal fields.
        if(medalInfoList != null){
            for (int i = 0; i < medalInfoList.size(); i++) {
                String medalDesc = null;
                // Medal codes 1, 2 and 3 select roomicon, weiboicon and taobaoicon; any other code
                // leaves medalDesc null, and that entry is skipped.
                switch (medalInfoList.get(i).medal){
                    case 1:
                        medalDesc = "roomicon";
                        break;
                    case 2:
                        medalDesc = "weiboicon";
                        break;
                    case 3:
                        medalDesc = "taobaoicon";
                        break;
                }
                if(medalDesc != null){
                    // map.put overwrites, so if two entries share a code, the later entry's
                    // linkurl is the one sent.
                    map.put(medalDesc,medalInfoList.get(i).linkurl);
                }
            }
        }
        mRequestHelper.makePostRequest("User/Approve/approveoperate",map,requestCode);
    }

    /**
     * 更新标签
     * @param labelList 标签列表
     */
    public void updateLabel(List<String> labelList, int requestCode){
        Map<String,Object> map = mRequestHelper.createRequestDataMap(true);
        //optype:认证类型 1,头像、视频验证必填。2，返回值
        map.put("optyle", 3);
        // Labels are joined with "|" in the same way as the photo URLs, so ["a","b"] becomes "a|b"
        // and a null list becomes an empty string.
        map.put("label", convertList2String(labelList));
        mRequestHelper.makePostRequest("User/Approve/approveoperate",map,requestCode);
    }

    public void feedback(String content,int requestCode){
        Map<String,Object> map = mRequestHelper.createRequestDataMap(true);
        // optyle 4 is the code this class uses for feedback on the shared endpoint; content is
        // sent unchecked.
        map.put("optyle", 4);
        map.put("content",content);
        mRequestHelper.makePostRequest("User/Approve/approveoperate",map,requestCode);
    }

    /**
     * 查询我的余额
     * @param type 类型  0:查询所有类型   1:获取总可用余额、充值用户获取意向金用户    2:邀请金余额   3：使用金余额
     */
    public void requestMyBalance(int type, int requestCode){
        Map<String,Object> map = mRequestHelper.createRequestDataMap(true);
        map.put("type", type);
        mRequestHelper.makePostRequest("User/Rechargewithdraw/balance",map,requestCode);
    }

    /**
     * Joins the items with "|" between them and none after the last; null or empty input gives "",
     * one item is returned unchanged, ["x","y","z"] gives "x|y|z", and a null element is appended
     * as the text "null" by StringBuilder.
     */
    private String convertList2String(List<String> values){
        StringBuilder sb = new StringBuilder();
        if(values != null){
            for (int i = 0; i < values.size(); i++) {
                sb.append(values.get(i));
                if (i < values.size() - 1) {
                    sb.append("|");
                }
            }
        }
        return sb.toString();
    }

    /*====================充值金额支付====================*/

    /**
     * 创建充值订单
     * @param payMode 支付渠道 1:微信支付 2:支付宝支付 3:苹果支付
     * @param money 乐市币
     * @param requestCode
     */
    public void createRechargeOrder(int payMode, int money, int requestCode){
        Map<String,Object> map = mRequestHelper.createRequestDataMap(true);
        // money goes out as an int under chargenum, while confirmRechargeOrder sends the same
        // field as a double.
        map.put("chargenum", money);
        map.put("chargetype", payMode);
        mRequestHelper.makePostRequest("User/Rechargewithdraw/recharge",map,requestCode);
    }

    /**
     * 保存充值订单
     * @param orderCode
     * @param payMode 支付渠道 1:微信支付 2:支付宝支付 3:苹果支付
     * @param money 乐市币
     * @param requestCode
     */
    public void confirmRechargeOrder(String orderCode,int payMode,int money,String result,int requestCode){
        Map<String,Object> map = mRequestHelper.createRequestDataMap(true);
        map.put("orderno", orderCode);
        map.put("chargetype", payMode);
        // The cast makes chargenum a double, so 100 is sent as 100.0.
        map.put("chargenum", (double)money);
        // result is passed through as given; this method neither reads nor checks it.
        map.put("result",result);
        mRequestHelper.makePostRequest("User/Rechargewithdraw/confirmorder",map,requestCode);
    }

    /**
     * 创建提现订单
     * @param realName
     * @param withdrawNum
     * @param type 1微信 2支付宝
     * @param account 微信或支付宝帐号
     * @param requestCode
     */
    public void createWithDraw(String realName,int withdrawNum,int type,String account,int requestCode){
        Map<String,Object> map = mRequestHelper.createRequestDataMap(true);
        // No argument is checked here, so a zero or negative withdrawNum, or a null account,
        // reaches the request map unchanged.
        map.put("withdrawnum", withdrawNum);
        map.put("realname",realName);
        map.put("type", type);
        map.put("account", account);
        mRequestHelper.makePostRequest("User/Rechargewithdraw/withdraw",map,requestCode);
    }

    /**
     * 查询并获取对应类型详情列表
     * @param type 类型  0 所有类型   1：参与残局   2：赠送爆点   3：红包    4：余额 5：邀请金 6:使用金 7：提现  8:充值金额
     * @param optime 查询时间，0：如查询参与残局以外，则获取总览列表；其余根据时间查询
     * @param requestCode
     */
    public void requestConsumeLogList(int type, long optime,int requestCode){
        Map<String,Object> map = mRequestHelper.createRequestDataMap(true);
        map.put("recordtype", type);
        // optime is sent as a long without conversion, so whatever unit the caller uses reaches
        // the server as is.
        map.put("optime", optime);
        mRequestHelper.makePostRequest("User/Rechargewithdraw/findrewardrecords",map,requestCode);
    }

    /**
     * 根据类型返回对应类型的数据详情
     * @param recordId 档案ID
     * @param requestCode
     */
    public void requestConsumeLogDetail(String recordId, int requestCode){
        Map<String,Object> map = mRequestHelper.createRequestDataMap(true);
        // recordId is sent exactly as given, as a string.
        map.put("recordid", recordId);
        mRequestHelper.makePostRequest("User/Rechargewithdraw/findrecorddetails",map,requestCode);
    }

}
