/*
 * Lists blacklisted users by reusing AttentionListActivity with check type 3 and without its
 * attention view. A long press on an item opens a menu dialog with one entry, and choosing it
 * sends a request to remove the pressed user from the blacklist. The reply comes back under
 * REQUEST_GODDNESS_BLACKLIST through onRequestSuccess or onRequestFailure, and on success the item
 * is dropped from the adapter. Replies with any other request code go to the parent class.
 */
package com.priritra.hongchang.me;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.R;
import com.priritra.hongchang.entity.GoddessItem;
import com.priritra.hongchang.hongchang.AttentionListActivity;

public class BlacklistActivity extends AttentionListActivity implements View.OnLongClickListener {
    /**
     * Request code that routes the unblacklist reply to this class's handlers rather than the
     * parent's.
     */
    private static final int REQUEST_GODDNESS_BLACKLIST = 1000;
    private Dialog mMenuDialog;
    /**
     * Item from the latest long press. The menu click acts on it, and each long press overwrites
     * it before the dialog is shown.
     */
    private GoddessItem mSelectedItem;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("黑名单");
    }

    @Override
    protected boolean needAttentionView() {
        return false;
    }

    @Override
    protected int getCheckType() {
        return 3;
    }

    @Override
    protected void createListAdapter() {
        super.createListAdapter();
        // Registers this activity as the long-click listener after the parent has built
        // mListAdapter.
        mListAdapter.setOnItemLongClickListener(this);
    }

    @Override
    public boolean onLongClick(View v) {
        // The dialog is built on the first long press and reused afterwards; only mSelectedItem
        // changes between presses.
        if (mMenuDialog == null){
            mMenuDialog = new Dialog(this, R.style.MessageDialog);
            View dialogContent = View.inflate(this, R.layout.menu_dialog, null);
            mMenuDialog.setContentView(dialogContent);
            TextView textView = (TextView)dialogContent.findViewById(R.id.title);
            textView.setText("操作");
            ListView menuListView = (ListView)dialogContent.findViewById(R.id.listview);
            final String[] menuStrs = {"删除"};
            menuListView.setAdapter(new BaseAdapter(){
                @Override
                public int getCount() {
                    return menuStrs.length;
                }

                @Override
                public Object getItem(int position) {
                    return position;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null){
                        convertView = View.inflate(BlacklistActivity.this, R.layout.dialog_menu_item, null);
                    }
                    ((TextView)convertView).setText(menuStrs[position]);
                    return convertView;
                }
            });
            menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    deleteBlacklistItem();
                    mMenuDialog.dismiss();
                }
            });
        }
        // The item is read from the view tag stored under the view's own id.
        mSelectedItem = (GoddessItem)v.getTag(v.getId());
        mMenuDialog.show();
        return true;
    }

    private void deleteBlacklistItem(){
        if (mSelectedItem != null){
            showProgressDialog();
            // Passing false asks for removal from the blacklist, which matches the success and
            // failure toasts below.
            mHCRequester.blacklistGoddness(mSelectedItem.getUserId(), false, REQUEST_GODDNESS_BLACKLIST);
        }
    }
    @Override
    public void onRequestFailure(int requestCode, Throwable error) {
        switch (requestCode){
            case REQUEST_GODDNESS_BLACKLIST:
                dismissProgressDialog();
                ToastUtil.showShortToast(this, "取消拉黑失败");
                break;
            default:
                super.onRequestFailure(requestCode, error);
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestCode, int statusCode, String responseString) {
        switch (requestCode){
            case REQUEST_GODDNESS_BLACKLIST:
                // A reply whose status is not 1 counts as a failure. It is passed to
                // onRequestFailure with a null error, which closes the dialog and shows the
                // failure toast.
                if (statusCode != 1) {
                    onRequestFailure(requestCode, null);
                    break;
                }
                dismissProgressDialog();
                ToastUtil.showShortToast(this, "取消拉黑成功");
                // remove looks up mSelectedItem in the adapter's list, and notifyDataSetChanged
                // then redraws the list without it.
                mListAdapter.getDataList().remove(mSelectedItem);
                mListAdapter.notifyDataSetChanged();
                break;
            default:
                super.onRequestSuccess(requestCode, statusCode, responseString);
                break;
        }
    }
}
