/*
 * Lists firmware-upgrade candidates: first the HTTP-connected devices (including RC) reported by
 * LightManager, then any IPs the user typed in by hand. Each call to getItemCount reloads the
 * device list and drops typed IPs whose host is now connected, so the binding code depends on
 * getItemCount having run first. LightManager scan and status callbacks only post a full list
 * refresh to the handler. Each bind reads checkbox state from checkSelectItemCallback, and a
 * checkbox click reports the device name, found from the row's IP text, through
 * UpgradeDeviceSelectCallback.
 */
package com.solsara.lighting.UI.adapter;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.UI.utils.VersionUtils;
import com.solsara.lighting.data.LightVersionInfo;
import com.solsara.lighting.server.FirmwareUpgradeServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/*
 * RecyclerView adapter listing devices for firmware upgrade: name, ip, sw version, upgrade progress and a selection checkbox
 */
public class UpgradeDeviceListAdapter extends RecyclerView.Adapter implements LightManager.LightDeviceManagerCallback {
	public static final String TAG = "UpgradeListAdapter";
	/**
	 * Null until the first getItemCount, then replaced on every call; bind positions below its
	 * size are devices and later positions index userAdded.
	 */
	ArrayList<LightDevice> Currentdevices;
	/**
	 * Hand-entered IPs with no duplicates; entries are removed once a connected device reports the
	 * same host.
	 */
	ArrayList<String> userAdded = new ArrayList<>();
	/**
	 * Built without a Looper argument, so it posts to the looper of the thread that constructs the
	 * adapter.
	 */
	private Handler mainHandler = new Handler();
	UpgradeDeviceSelectCallback cb;
	checkSelectItemCallback checkcb;

	/**
	 * Case-insensitive linear search over the list loaded by the last getItemCount; returns -1
	 * when no name matches.
	 */
	public int getPositionForItem(String devicename){
		for(int i=0; i<Currentdevices.size(); i++){
			LightDevice device = Currentdevices.get(i);
			if(devicename.equalsIgnoreCase(device.getDeviceName())) {
				Log.i(TAG, "device is " + device.getDeviceName() + " target name is " + devicename + " return i is " + i);
				return i;
			}
		}
		return -1;
	}
	@Override
	public void onDeviceScanStatusUpdate(int what, int error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onDeviceStatusUpdate(LightDevice device, int upgradeState) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	public void setUpgradeDeviceSelectCallback(UpgradeDeviceSelectCallback upgradeDeviceSelectCallback){
		cb = upgradeDeviceSelectCallback;
	}

	public void setcheckSelectItemCallback(checkSelectItemCallback checkSelectItemCallback){
		checkcb = checkSelectItemCallback;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_upgrade_device_item, parent, false);
		return new UpgradeDeviceListAdapter.ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		UpgradeDeviceListAdapter.ViewHolder viewHolder = (UpgradeDeviceListAdapter.ViewHolder)holder;
		// Before the first getItemCount there is no device list, so the position indexes userAdded
		// directly and the row shows only the IP, with no checkbox.
		if(Currentdevices == null){
			viewHolder.txtIp.setText(userAdded.get(position));
			viewHolder.checkBox.setVisibility(View.INVISIBLE);
			return;
		}
		String checkeditems[] = null;
		if(checkcb != null){
			checkeditems = checkcb.onCheckSelectItem();
		}
		// Rows past the devices show typed IPs; with 3 devices, position 4 shows userAdded entry
		// 1.
		if(position >= Currentdevices.size()) {
			viewHolder.txtIp.setText(userAdded.get(position-Currentdevices.size()));
			viewHolder.checkBox.setVisibility(View.INVISIBLE);
			return;
		}

		final LightDevice device = Currentdevices.get(position);
		viewHolder.txtIp.setText(device.getHttpController().getHost());
		LightVersionInfo info = device.getHttpController().getVersionInfo();
		// The target version appears only when VersionUtils says the current SW needs an upgrade;
		// names starting with "ZRC" are checked as a separate device kind.
		if(info != null){
			viewHolder.txtVersion.setText(info.getSW());
			if(VersionUtils.needUpgrade(info.getSW(), info.getName().startsWith("ZRC"))){
				viewHolder.txtTargetVer.setText(VersionUtils.lastSwVer);
				viewHolder.txtTargetVer.setVisibility(View.VISIBLE);
			}else
				viewHolder.txtTargetVer.setVisibility(View.GONE);
		}else{
			// With no version info yet, a query is sent and the list is redrawn 1500 ms later, so
			// each bind without info re-queries until a reply arrives.
			viewHolder.txtTargetVer.setVisibility(View.GONE);
			info = new LightVersionInfo();
			device.getHttpController().sendCommand(info);
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			}, 1500);
			Log.e(TAG, "no version info");
		}

		// Devices that are upgrading keep a visible but disabled checkbox so they cannot be
		// reselected mid-upgrade.
		viewHolder.checkBox.setVisibility(View.VISIBLE);
		//update upgrading status
		if(device.getUpgradeState() == LightDevice.STATE_NOT_UPGRADE || device.getUpgradeState() == LightDevice.STATE_UPGRADE_FINISHED){
			viewHolder.checkBox.setEnabled(true);
		}else {
			viewHolder.checkBox.setEnabled(false);
		}

		viewHolder.txtName.setText(LightManager.getInstance().getDeviceUserName(device.getDeviceName()));
		if(device.getUpgradeState() == LightDevice.STATE_NOT_UPGRADE || device.getUpgradeState() == LightDevice.STATE_UPGRADE_FINISHED){
			viewHolder.progressIndicator.setVisibility(View.GONE);
			viewHolder.progress =0;
		}else {
			viewHolder.progressIndicator.setVisibility(View.VISIBLE);
			info = device.getVersionInfo();
			if(info != null){
				if(info.getPart() == null){
					// With no part reported, progress creeps up 0.02 per bind as a placeholder.
					viewHolder.progress +=0.02;
				}else{
					viewHolder.progress = 0;
					if(info.getUpgrading()){
						// ota_b is scaled by 1024 against the file length; for example 50 with a
						// 102400-byte file gives 0.5, shown as 50%.
						int got = info.getOta_b();
						int length = FirmwareUpgradeServer.getServer().getDeviceUpgradeFileLen(device);
						Log.e(TAG, "get upLoadSize "+ got + " fileLen " + length);
						if(length != 0)
							viewHolder.progress = (got*1024.0f)/length;
					}
				}
				// Capped at 99% so the bar only ends when the state leaves upgrading.
				if(viewHolder.progress > 0.99) viewHolder.progress = 0.99f;
				viewHolder.progressIndicator.setProgressCompat(Math.round(viewHolder.progress*100), true);
			}else {
				viewHolder.progressIndicator.setVisibility(View.GONE);
			}
		}

		// Maps the role letter to its icon; any other role gets the disconnected icon.
		if(device.getDeviceRole().equalsIgnoreCase("M")){
			viewHolder.ivDeviceIcon.setImageResource(R.drawable.ic_device_letter_m);
		}else if(device.getDeviceRole().equalsIgnoreCase("S")) {
			viewHolder.ivDeviceIcon.setImageResource(R.drawable.ic_device_letter_s);

		}else if(device.getDeviceRole().equalsIgnoreCase("I")) {
			viewHolder.ivDeviceIcon.setImageResource(R.drawable.ic_device_letter_i);

		}else if(device.getDeviceRole().equalsIgnoreCase("R")) {
			viewHolder.ivDeviceIcon.setImageResource(R.drawable.rc_device);
		}else{
			viewHolder.ivDeviceIcon.setImageResource(R.drawable.disconnected_device);
		}

		// A row is checked if any name from the callback matches the device name, ignoring case.
		boolean checked = false;
		if(checkeditems!=null){
			for(String aitem: checkeditems){
				if(aitem.equalsIgnoreCase(device.getDeviceName()))
					checked = true;
			}
		}
		viewHolder.checkBox.setChecked(checked);
	}

	/**
	 * Collects the hosts of connected devices into a set, then removes matching typed IPs through
	 * the iterator so the list is not changed during a for-each loop.
	 */
	void removeUserAddIpInScannedDeviceList(){
		ArrayList<LightDevice> connectedHttpDeviceList = LightManager.getInstance().getHttpConnectedDeviceListWithRC();
		Set<String> connectedHttpIpList = new HashSet<>();
		for (LightDevice device:connectedHttpDeviceList){
			connectedHttpIpList.add(device.getHttpController().getHost());
		}
		Iterator<String> iterator = userAdded.iterator();
		while (iterator.hasNext()){
			if(connectedHttpIpList.contains(iterator.next())){
				iterator.remove();
			}
		}
	}

	@Override
	public int getItemCount() {
		// The list is reloaded here on every count query, which keeps positions in
		// onBindViewHolder consistent with the returned total.
		Currentdevices = LightManager.getInstance().getHttpConnectedDeviceListWithRC();
		removeUserAddIpInScannedDeviceList();
		return Currentdevices.size()!=0? (userAdded.size() + Currentdevices.size()):userAdded.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		/**
		 * Kept on the holder across binds, so the 0.02 creep accumulates on whichever device this
		 * holder shows; reset to 0 when that device is idle or finished.
		 */
		float progress = 0;
		ImageView ivDeviceIcon;
		int fileLen = 0;
		public AppCompatCheckBox checkBox;
		AppCompatTextView txtIp, txtVersion, txtName, txtTargetVer;
		LinearProgressIndicator progressIndicator;

		public ViewHolder(View view) {
			super(view);
			ivDeviceIcon = view.findViewById(R.id.device_icon);
			checkBox = view.findViewById(R.id.upgrade_check);
			txtIp = view.findViewById(R.id.device_ip);
			txtVersion = view.findViewById(R.id.device_version);
			txtName = view.findViewById(R.id.device_name);
			txtTargetVer = view.findViewById(R.id.target_ver);
			checkBox.setOnClickListener(this);
			progressIndicator = view.findViewById(R.id.device_upgrade_indicator);
			progressIndicator.setMax(100);

		}

		@Override
		public void onClick(View v) {
			// The device is found again from the displayed IP, and its name is reported with the
			// checkbox's new state.
			String ip = txtIp.getText().toString();
			String name = LightManager.getInstance().getDeviceByIp(ip).getDeviceName();
			boolean checked = ((AppCompatCheckBox)v).isChecked();
			if(cb!=null){
				Log.i(TAG,"click ip, " + ip + " device name " + name + " checked " + checked);
				cb.onDeviceSelect(name, checked);
			}
		}

	}

	/**
	 * Ignores an IP already in the list and does not refresh the view itself.
	 */
	public void addUserInputIp(String ip){
		if(!userAdded.contains(ip))
			userAdded.add(ip);
	}

	public interface UpgradeDeviceSelectCallback{
		void onDeviceSelect(String deviceName, boolean checked);
	}
	public interface checkSelectItemCallback{
		/**
		 * Returns the names currently selected; queried on every bind.
		 */
		String[] onCheckSelectItem();
	}
}
