/*
 * Turns app actions on users, posts, parties and meetings into POST requests: each public method
 * gets a parameter map from mRequestHelper.createRequestDataMap, fills it under fixed server keys
 * and calls mRequestHelper.makePostRequest with a path and the caller's requestType, returning
 * nothing itself. Most methods use createRequestDataMap(true); requestADData and requestHotWords
 * use the no-argument form. Booleans become small integer codes whose mapping differs per
 * endpoint, string lists become pipe-joined strings, and epoch-millisecond times become formatted
 * date strings. The three publish methods funnel into the private createStatus, and image lists
 * pass through createImageListString.
 */
package com.priritra.hongchang.net;

import android.content.Context;

import com.calvano.lib.net.RequestCallback;
import com.priritra.hongchang.entity.SelectLocation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Declares no fields, so the only shared state is the mRequestHelper inherited from BaseRequester;
 * calls are independent and need no particular order.
 */
public class HCRequester extends BaseRequester {

	/**
	 * context and callback go only to BaseRequester; this class keeps neither.
	 */
	public HCRequester(Context context, RequestCallback callback) {
		super(context, callback);
	}

	/**
	 *
	 * @param condition 搜索条件
	 */
	public void requestGoddnessListData(int type, int sex, String condition, String targetUserId, SelectLocation myLocation, int requestType) {
		// type, sex, targetuserid and condition are put even when null, but city, longitude and
		// latitude are added only when myLocation is non-null, so a missing location leaves those
		// three keys out of the map entirely.
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("type", type);
		dataMap.put("sex", sex);
		dataMap.put("targetuserid", targetUserId);
		dataMap.put("condition", condition);
		if (myLocation != null) {
			dataMap.put("city", myLocation.city);
			dataMap.put("longitude", myLocation.longitude);
			dataMap.put("latitude", myLocation.latitude);
		}

		mRequestHelper.makePostRequest("Hong/Anchordata/anchordataoverview", dataMap, requestType);
	}

	/**
	 * 请求广告数据
	 */
	public void requestADData(int requestType) {
		// Sends the bare map from the no-argument createRequestDataMap with no extra keys.
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap();
		mRequestHelper.makePostRequest("Hong/Anchordata/advertisedataview", dataMap, requestType);
	}

	public void attentionGoddness(String goddnessId, boolean isAttention, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("targetuserid", goddnessId);
		// true sends operatetype 1 and false sends 2, the same pattern blacklistGoddness uses.
		dataMap.put("operatetype", isAttention?1:2);
		mRequestHelper.makePostRequest("User/Anchordata/concernoperate", dataMap, requestType);
	}

	public void requestHotWords(int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap();
		// type is fixed at 2, so callers cannot request another value; like requestADData it uses
		// the no-argument map.
		dataMap.put("type", 2);
		mRequestHelper.makePostRequest("User/Sign/signmatching", dataMap, requestType);
	}

	public void requestGoddnessDetail(int type, String goddnessId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// The caller's type goes out under viewtype, not type.
		dataMap.put("viewtype", type);
		dataMap.put("targetuserid", goddnessId);
		mRequestHelper.makePostRequest("User/Anchordata/anchordataview", dataMap, requestType);
	}

	public void requestGoddnessCardDetail(String goddnessId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("targetuserid", goddnessId);
		mRequestHelper.makePostRequest("User/Anchordata/userdataview", dataMap, requestType);
	}

	public void goddessImageOperate(int type, String filePath, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// type and filePath are sent unchanged as operatetype and imageurl, with no range or null
		// check.
		dataMap.put("operatetype", type);
		dataMap.put("imageurl", filePath);
		mRequestHelper.makePostRequest("User/Anchordata/imageoperate", dataMap, requestType);
	}

	public void requestGoddnessStatusList(String goddnessId, String lastId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// lastId is sent under dynamicid, the key every post-list method here uses for its
		// position marker.
		dataMap.put("dynamicid", lastId);
		dataMap.put("targetuserid", goddnessId);
		mRequestHelper.makePostRequest("Find/Dynamicinfo/targetiddynamic", dataMap, requestType);
	}

	public void requestStatusDetail(String statusId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// requestStatusDetail and refreshStatusDetail build identical maps and differ only in
		// path.
		dataMap.put("dynamicid", statusId);
		mRequestHelper.makePostRequest("User/Dynamicdetail/finddynamicdetails", dataMap, requestType);
	}

	public void refreshStatusDetail(String statusId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("dynamicid", statusId);
		mRequestHelper.makePostRequest("User/Dynamicdetail/refreshdynamic", dataMap, requestType);
	}

	public void requestPartyDetail( String statusId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// Same single-key map as requestStatusDetail; only the path differs, as with
		// refreshPartyDetail below.
		dataMap.put("dynamicid", statusId);
		mRequestHelper.makePostRequest("User/Dynamicdetail/findpartydynamics", dataMap, requestType);
	}

	public void refreshPartyDetail(String statusId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("dynamicid", statusId);
		mRequestHelper.makePostRequest("User/Dynamicdetail/refreshparty", dataMap, requestType);
	}

	public void cancelParty(String statusId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("dynamicid", statusId);
		mRequestHelper.makePostRequest("Find/Partydynamics/cancelparty", dataMap, requestType);
	}

	public void requestNextPageStatusCommentList(String statusId, String lastCommentId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("dynamicid", statusId);
		// lastCommentId goes under commentid next to the post id.
		dataMap.put("commentid", lastCommentId);
		mRequestHelper.makePostRequest("User/Dynamicdetail/findusercomments", dataMap, requestType);
	}

	public void blacklistGoddness( String goddnessId, boolean isBlacklist, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("targetuserid", goddnessId);
		// true sends operatetype 1 and false sends 2.
		dataMap.put("operatetype", isBlacklist?1:2);
		mRequestHelper.makePostRequest("User/Blackdata/blackoperate", dataMap, requestType);
	}

	public void reportGoddness(int type, int cause, String userId, String dynamicid, String reportadd, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// Every argument is put unchecked, so a null dynamicid or reportadd still adds its key
		// with a null value.
		dataMap.put("reporttype", type);
		dataMap.put("cause", cause);
		dataMap.put("targetuserid", userId);
		dataMap.put("dynamicid", dynamicid);
		dataMap.put("reportadd", reportadd);
		mRequestHelper.makePostRequest("User/Anchordata/userreport", dataMap, requestType);
	}

	public void requestHongquanContributeList(String userId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("targetuserid", userId);
		mRequestHelper.makePostRequest("User/Anchordata/redticketsview", dataMap, requestType);
	}

	public void requestTodayIncomeList(String goddessId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("targetuserid", goddessId);
		mRequestHelper.makePostRequest("User/Anchordata/todayredticketsview", dataMap, requestType);
	}

	public void requestAttentionFansBlackList(int checktype, String goddessId, String lastUserId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// checktype is passed through unchanged; lastUserId goes under lastuserid.
		dataMap.put("checktype", checktype);
		dataMap.put("targetuserid", goddessId);
		dataMap.put("lastuserid", lastUserId);
		mRequestHelper.makePostRequest("User/Anchordata/relationlistview", dataMap, requestType);
	}

	public void praiseGoddessStatus(boolean isPraise, String statusId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// isPraise true gives optype 1, false 2; stampGoddessStatus builds the same shape for
		// another path.
		dataMap.put("optype", isPraise?1:2);
		dataMap.put("dynamicid", statusId);
		mRequestHelper.makePostRequest("User/Communicate/praisedynamic", dataMap, requestType);
	}

	public void stampGoddessStatus(boolean isStamp, String statusId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("optype", isStamp?1:2);
		dataMap.put("dynamicid", statusId);
		mRequestHelper.makePostRequest("User/Communicate/stampdynamic", dataMap, requestType);
	}

	public void commentStatus(boolean isReply, String statusId, String content, String replyCommentId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// The mapping is reversed from praise and stamp: isReply true sends optype 2, false sends
		// 1. deleteStatusComment posts to this same path with optype 3, so optype alone separates
		// comment, reply and delete. commentid is sent even when isReply is false.
		dataMap.put("optype", isReply?2:1);
		dataMap.put("dynamicid", statusId);
		dataMap.put("content", content);
		dataMap.put("commentid", replyCommentId);
		mRequestHelper.makePostRequest("User/Communicate/comment", dataMap, requestType);
	}

	public void deleteStatus(String dynamicId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// optype is fixed at 3 even though the path itself names the delete action.
		dataMap.put("optype", 3);
		dataMap.put("dynamicid", dynamicId);
		mRequestHelper.makePostRequest("User/Communicate/deletedynamics", dataMap, requestType);
	}

	public void deleteStatusComment(String commentId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// Shares User/Communicate/comment with commentStatus; optype 3 marks the delete, and no
		// dynamicid is sent.
		dataMap.put("optype", 3);
		dataMap.put("commentid", commentId);
		mRequestHelper.makePostRequest("User/Communicate/comment", dataMap, requestType);
	}

	public void favoriteStatus(boolean isFavorite, String statusId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// isFavorite true gives optype 1, false 2.
		dataMap.put("optype", isFavorite?1:2);
		dataMap.put("dynamicid", statusId);
		mRequestHelper.makePostRequest("User/Anchordata/usercollect", dataMap, requestType);
	}

	public void topStatus(boolean isTop, String statusid, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// Unlike the istop flag in createStatus, which is 1 or 0, this endpoint takes type 1 for
		// true and 2 for false.
		dataMap.put("type", isTop?1:2);
		dataMap.put("dynamicid", statusid);
		mRequestHelper.makePostRequest("Find/Top/settop", dataMap, requestType);
	}

	public void requestAttentionGoddnessStatusList(String lastId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("dynamicid", lastId);
		mRequestHelper.makePostRequest("Find/Dynamicinfo/concerndynamic", dataMap, requestType);
	}

	public void requestNearbyGoddnessStatusList(String cityName, String longitude, String latitude, String lastId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// All four keys are always put, null or not; coordinates arrive as strings and are sent
		// unparsed.
		dataMap.put("city", cityName);
		dataMap.put("longitude", longitude);
		dataMap.put("latitude", latitude);
		dataMap.put("dynamicid", lastId);
		mRequestHelper.makePostRequest("Find/Dynamicinfo/nearbydynamic", dataMap, requestType);
	}

	public void rewardGoddness(boolean isRewardMoney, String goddnessId, int rewardNumber, String statusId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// isRewardMoney true sends optype 2 and false sends 1, the reverse of most toggles here;
		// rewardNumber has no bound check, so zero or negative values go out unchanged.
		dataMap.put("optype", isRewardMoney?2:1);
		dataMap.put("targetuserid", goddnessId);
		dataMap.put("rewardnum", rewardNumber);
		dataMap.put("dynamicid", statusId);
		mRequestHelper.makePostRequest("User/Communicate/rewardmoney", dataMap, requestType);
	}

	public void createImageTextStatus(String content, boolean isTop, List<String> imageList, String city, String myLongitude, String myLatitude, int requestType) {
		// Publish type 1: images only, with allowcode and both video fields null.
		createStatus(1, content, isTop, imageList, null, null, null, city, myLongitude, myLatitude, requestType);
	}

	public void createHongbaoPhotoStatus(String content, boolean isTop, List<String> imageList, int allowcode, String city, String myLongitude, String myLatitude, int requestType) {
		// Publish type 2: allowcode is turned into a String first, so 5 becomes "5".
		createStatus(2, content, isTop, imageList, String.valueOf(allowcode), null, null, city, myLongitude, myLatitude, requestType);
	}

	public void createVideoStatus(String content, boolean isTop, String videoUrl, String videoThumbnailUrl, String city, String myLongitude, String myLatitude, int requestType) {
		// Publish type 3: a null image list makes contentimg null, and the video URL and thumbnail
		// are sent instead.
		createStatus(3, content, isTop, null, null, videoUrl, videoThumbnailUrl, city, myLongitude, myLatitude, requestType);
	}

	private void createStatus(int type, String content, boolean isTop, List<String> imageList, String allowcode, String videoUrl, String videoThumbnailUrl, String city, String myLongitude, String myLatitude, int requestType) {
		// One map serves all three publish kinds; fields a kind does not use arrive as null and
		// are still put under their keys. isTop becomes istop 1 or 0, and the poster's own
		// coordinates go under releaselng and releaselat.
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("publishtype", type);
		dataMap.put("content", content);
		dataMap.put("istop", isTop?1:0);
		dataMap.put("contentimg", createImageListString(imageList));
		dataMap.put("allowview", allowcode);
		dataMap.put("videourl", videoUrl);
		dataMap.put("videoimgurl", videoThumbnailUrl);
		dataMap.put("city", city);
		dataMap.put("releaselng", myLongitude);
		dataMap.put("releaselat", myLatitude);
		mRequestHelper.makePostRequest("Find/Publishdynamic/publishdefaultinfo", dataMap, requestType);
	}

	/**
	 * Posts to its own path without a publishtype. Two locations stay apart: longitude and
	 * latitude are the party's (partylng, partylat), myLongitude and myLatitude the poster's
	 * (releaselng, releaselat), with partyCity and city likewise. accepterPay true gives partytype
	 * 2, false 1.
	 */
	public void createPartyStatus(String content, boolean isTop, List<String> imageList, boolean accepterPay,
								  int partyPlace, int partyMoney, long partyTime, String partyCity, String longitude, String latitude, String city, String myLongitude, String myLatitude, int requestType) {
		// SimpleDateFormat is not thread-safe, so a fresh one per call keeps concurrent calls
		// apart. It uses the default time zone, so partyTime in epoch milliseconds is written as
		// local time: four-digit year, slashes, then 24-hour hours and minutes with no seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("content", content);
		dataMap.put("istop", isTop?1:0);
		dataMap.put("contentimg", createImageListString(imageList));
		dataMap.put("city", city);
		dataMap.put("partycity", partyCity);
		dataMap.put("partytime", sdf.format(new Date(partyTime)));
		dataMap.put("partytype", accepterPay?2:1);
		dataMap.put("partynum", partyPlace);
		dataMap.put("partymoney", partyMoney);
		dataMap.put("partylng", longitude);
		dataMap.put("partylat", latitude);
		dataMap.put("releaselng", myLongitude);
		dataMap.put("releaselat", myLatitude);
		mRequestHelper.makePostRequest("Find/Publishdynamic/publishpartyinfo", dataMap, requestType);
	}

	/**
	 * Joins with '|' and no trailing separator: ["a.jpg","b.jpg","c.jpg"] gives
	 * "a.jpg|b.jpg|c.jpg", and one element gives just that element. A null or empty list returns
	 * null rather than "", so contentimg is then sent as null.
	 */
	private String createImageListString(List<String> imageList) {
		String result = null;
		if (imageList != null && imageList.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < imageList.size(); i++) {
				sb.append(imageList.get(i));
				// For size 3, i = 0 and 1 add a '|' and i = 2 does not, giving exactly two
				// separators.
				if (i < imageList.size()-1) {
					sb.append("|");
				}
			}
			result = sb.toString();
		}

		return result;
	}

	public void createMeet(String targetuserid, int appointtype, long appointdate, String address, int appointmoney, String tripplan, int requestType) {
		// Twelve digits with no separators, 24-hour, in the default time zone; a different pattern
		// from createPartyStatus's.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("targetuserid", targetuserid);
		dataMap.put("appointtype", appointtype);
		dataMap.put("appointdate", sdf.format(new Date(appointdate)));
		dataMap.put("address", address);
		dataMap.put("appointmoney", appointmoney);
		dataMap.put("tripplan", tripplan);
		mRequestHelper.makePostRequest("Appointment/meet/startappoint", dataMap, requestType);
	}

	public void createAppointPartyOrder(String statusId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// createAppointPartyOrder and appointParty build identical maps and differ only in path.
		dataMap.put("dynamicid", statusId);
		mRequestHelper.makePostRequest("Find/Partydynamics/partyappoint", dataMap, requestType);
	}

	public void appointParty(String statusId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("dynamicid", statusId);
		mRequestHelper.makePostRequest("Find/Partydynamics/appointpayment", dataMap, requestType);
	}

	public void requestPartyJoinList(String statusId, String lastUserId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("dynamicid", statusId);
		// lastUserId is sent under targetuserid, not lastuserid as in
		// requestAttentionFansBlackList.
		dataMap.put("targetuserid", lastUserId);
		mRequestHelper.makePostRequest("Find/Partydynamics/checkplaces", dataMap, requestType);
	}

	public void confirmPartyJoinItem(String statusId, List<String> selectUserIdList, int requestType) {
		// Joins like createImageListString, but a null or empty list yields "" instead of null, so
		// pickuserids is always a non-null string; ["7","9"] gives "7|9".
		StringBuilder sb = new StringBuilder();
		if (selectUserIdList != null) {
			for (int i = 0; i < selectUserIdList.size(); i++) {
				sb.append(selectUserIdList.get(i));
				if (i < selectUserIdList.size()-1) {
					sb.append("|");
				}
			}
		}
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("dynamicid", statusId);
		dataMap.put("pickuserids", sb.toString());
		mRequestHelper.makePostRequest("Find/Partydynamics/confirmplaces", dataMap, requestType);
	}

	public void requestFavoriteList(String lastId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("dynamicid", lastId);
		mRequestHelper.makePostRequest("Find/Dynamicinfo/collectdynamic", dataMap, requestType);
	}

	public void requestMeetDetail(String meetId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// The meet id travels under dynamicid, the same key the post methods use.
		dataMap.put("dynamicid", meetId);
		mRequestHelper.makePostRequest("Appointment/meet/appointstate", dataMap, requestType);
	}

	public void goddessAgreeMeet(boolean isAgree, String meetId, int identify, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// isAgree true sends operatetype 1, false 2; identify goes under appointtype, the key name
		// createMeet also uses.
		dataMap.put("operatetype", isAgree?1:2);
		dataMap.put("dynamicid", meetId);
		dataMap.put("appointtype", identify);
		mRequestHelper.makePostRequest("Appointment/meet/appointoperate", dataMap, requestType);
	}

	public void confirmMeet(boolean isSuccess, String meetId, int identify, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		// Same map shape as goddessAgreeMeet, sent to the verify path.
		dataMap.put("operatetype", isSuccess?1:2);
		dataMap.put("dynamicid", meetId);
		dataMap.put("appointtype", identify);
		mRequestHelper.makePostRequest("Appointment/meet/appointverify", dataMap, requestType);
	}

	public void commentMeet(String meetId, String comment, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("dynamicid", meetId);
		dataMap.put("comment", comment);
		mRequestHelper.makePostRequest("Appointment/meet/appointcomment", dataMap, requestType);
	}

	public void requestStatusRewardList(String statusId, String lastUserId, int requestType) {
		Map<String, Object> dataMap = mRequestHelper.createRequestDataMap(true);
		dataMap.put("dynamicid", statusId);
		// lastUserId goes under rewarduserid.
		dataMap.put("rewarduserid", lastUserId);
		mRequestHelper.makePostRequest("User/Communicate/findrewardusers", dataMap, requestType);
	}
}
