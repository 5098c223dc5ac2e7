/*
 * Grouped RecyclerView adapter listing backup devices under section headers, reading its data from
 * an EntrySource by group and child index. The base adapter calls the create and bind hooks.
 * bindDevice fills a card with the name, icon, last backup date and size, and a health colour, and
 * routes taps to an OnDeviceActionListener. Group and child ids come from the source's headers and
 * entries; stable ids need them to be unique and unchanging.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.aldedor.android.R;
import com.aldedor.android.widget.recyclerview.ExpandableItemIndicator;

import java.text.ParseException;

public class DeviceListAdapter extends BaseSelectableAdapter {
	
	private Context context;
	private EntrySource adapterData;
	private OnDeviceActionListener listener;
	
	public DeviceListAdapter(EntrySource entries, Context ctx) {
		adapterData = entries;
		context = ctx;
		
		setHasStableIds(true);
	}
	
	/**
	 * Maps a health key to a colour resource: null gives white, the healthy and unhealthy keys get
	 * their own colours, and any other value gets the critical colour.
	 */
	private int statusColor(String health) {
		if (health == null) {
			return R.color.white;
		} else {
			if (health.equals(HealthStatus.HEALTHY.getKey())) {
				return R.color.device_status_healthy;
			} else {
				if (health.equals(HealthStatus.UNHEALTHY.getKey())) {
					return R.color.device_status_unhealthy;
				} else {
					return R.color.device_status_critical;
				}
			}
		}
	}
	
	@Override
	public boolean canToggleGroup(RecyclerView.ViewHolder holder, int group, int x, int y, boolean expand) {
		return isHeaderSelectable((HeaderViewHolder) holder, group, x, y, expand);
	}
	
	public void bindDevice(DeviceViewHolder holder, int group, int child, int type) {
		Device device = (Device) adapterData.getEntry(group, child).getValue();
		holder.nameView.setText(device.getName());
		if(device.getIcon() != null) {
			// The icon string must equal a DeviceIconType constant name, because valueOf throws
			// IllegalArgumentException otherwise.
			holder.iconView.setImageResource(DeviceIconType.valueOf(device.getIcon()).getIconRes());
		}
		if (device.getBackupLatest() != null) {
			if (device.getBackupLatest().getDate() != null) {
				try {
					// Relative formatting is tried first; if it throws a RuntimeException, the
					// date is shown in the European format instead.
					holder.dateView.setText(RelativeTimeFormatter.formatParsedDate(device.getBackupLatest().getDate()));
				} catch (RuntimeException e) {
					holder.dateView.setText(FormatUtils.europeanDateFormat.get().format(device.getBackupLatest().getDate()));
				}
			}
			holder.sizeView.setText(FormatUtils.formatFileSize(context, device.getBackupLatest().getSize()));
		} else {
			// A device with no backup shows the no-backup text and a size of zero.
			holder.dateView.setText(context.getText(R.string.devices_no_backup));
			holder.sizeView.setText(FormatUtils.formatFileSize(context, 0L));
		}
		// Drive and remote-drive devices are always shown as healthy, whatever health they report.
		if (device.getType().equals(ServiceType.REMOTEDRIVE.getKey()) || device.getType().equals(ServiceType.DRIVE.getKey())) {
			holder.healthIndicator.setBackgroundResource(statusColor(HealthStatus.HEALTHY.getKey()));
		} else {
			holder.healthIndicator.setBackgroundResource(statusColor(device.getHealth()));
		}
		// Listeners are set on every bind, so the captured group and child match this binding; the
		// context button reports a long click.
		holder.card.setOnClickListener(view -> dispatchClick(group, child, view));
		holder.contextButton.setOnClickListener(view -> dispatchLongClick(group, child, view));
	}
	
	public void bindHeader(HeaderViewHolder holder, int group, int type) {
		EntrySource.Header header = adapterData.getHeader(group);
		holder.titleView.setText(header.getTitle());
		// The arrow tells an expanded group from a collapsed one, by the flags the wrapper stores.
		holder.indicator.setImageResource((holder.getValue() & FilterSortWrapperAdapter.FLAG_EXPANDED) != 0
				? R.drawable.ic_group_expanded : R.drawable.ic_group_collapsed);
		// Made clickable here so that isHeaderSelectable lets the group toggle.
		holder.itemView.setClickable(true);
	}
	
	@Override
	public DeviceViewHolder onCreateChildViewHolder(ViewGroup parent, int type) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_device_item, parent, false);
		return new DeviceViewHolder(itemView);
	}
	
	@Override
	public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int type) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_device_item_header, parent, false);
		return new HeaderViewHolder(itemView);
	}
	
	private void dispatchClick(int group, int child, View view) {
		if (listener != null) {
			listener.onItemClick(view, group, child);
		}
	}
	
	private void dispatchLongClick(int group, int child, View view) {
		if (listener != null) {
			listener.onItemLongClick(view, group, child);
		}
	}
	
	/**
	 * A group toggles only if its header view is enabled and clickable; the touch coordinates and
	 * the expand direction are ignored.
	 */
	public boolean isHeaderSelectable(HeaderViewHolder holder, int group, int x, int y, boolean expand) {
		return (holder.itemView.isEnabled() && holder.itemView.isClickable());
	}
	
	public void setListener(OnDeviceActionListener l) {
		this.listener = l;
	}
	
	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int group, int viewType) {
		bindHeader((DeviceListAdapter.HeaderViewHolder) holder, group, viewType);
	}
	
	@Override
	public long getGroupId(int group) {
		return adapterData.getHeader(group).getId();
	}
	
	@Override
	public long getChildId(int group, int child) {
		return adapterData.getEntry(group, child).getId();
	}
	
	@Override
	public int getGroupCount() {
		return adapterData.getSectionCount();
	}
	
	@Override
	public int getChildCount(int group) {
		return adapterData.getEntryCount(group);
	}
	
	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int group, int child, int type) {
		bindDevice((DeviceListAdapter.DeviceViewHolder) viewHolder, group, child, type);
	}
	
	/**
	 * Holds one device card's views, looked up once when the holder is created.
	 */
	class DeviceViewHolder extends PositionedViewHolder {
		
		ConstraintLayout card;
		TextView nameView;
		TextView sizeView;
		TextView dateView;
		ImageView contextButton,
				iconView;
		View healthIndicator;
		
		DeviceViewHolder(View view) {
			super(view);
			
			card = itemView.findViewById(R.id.cvDevice);
			nameView = itemView.findViewById(R.id.tvDeviceName);
			sizeView = itemView.findViewById(R.id.tvDeviceSize);
			dateView = itemView.findViewById(R.id.tvDeviceDate);
			iconView = itemView.findViewById(R.id.ivDevice);
			contextButton = itemView.findViewById(R.id.ivContext);
			healthIndicator = itemView.findViewById(R.id.vDeviceHealthIndicator);
		}
	}
	
	class HeaderViewHolder extends PositionedViewHolder {
		
		ExpandableItemIndicator indicator;
		TextView titleView;
		
		HeaderViewHolder(View view) {
			super(view);
			indicator = view.findViewById(R.id.indicator);
			titleView = view.findViewById(R.id.item_header_name);
		}
	}
	
	/**
	 * Reports taps on a device card or its context button by group and child index.
	 */
	public interface OnDeviceActionListener {
		void onItemClick(View view, int group, int child);
		
		void onItemLongClick(View view, int group, int child);
	}
}
