package app.core;

import com.braladex.taxiclient.R;

// Идентификаторы разметок.
public final class LayoutIds {
    public static final int LAYOUT_ABOUT = R.layout.layout_about;
    public static final int LAYOUT_ADDRESS_DETAIL = R.layout.layout_address_detail;
    public static final int LAYOUT_ADDRESS_PICKER = R.layout.layout_address_picker;
    public static final int LAYOUT_CASHBACK = R.layout.layout_cashback;
    public static final int LAYOUT_SERVICE_PICKER = R.layout.layout_service_picker;
    public static final int arrivalRow = R.layout.arrival_row;
    public static final int autoTime = R.layout.auto_time;
    public static final int bubbleRow = R.layout.bubble_row;
    public static final int cardBinding = R.layout.card_binding;
    public static final int cashbackNoticeRow = R.layout.cashback_notice_row;
    public static final int commentRow = R.layout.comment_row;
    public static final int copyPhoneRow = R.layout.copy_phone_row;
    public static final int fragmentOrderDetail = R.layout.fragment_order_detail;
    public static final int fragmentOrderHistory = R.layout.fragment_order_history;
    public static final int fragmentPlaceholder = R.layout.fragment_placeholder;
    public static final int infoRow = R.layout.info_row;
    public static final int layoutAction = R.layout.layout_action;
    public static final int layoutAddressItem = R.layout.layout_address_item;
    public static final int layoutBonusRow = R.layout.layout_bonus_row;
    public static final int layoutCalcPrice = R.layout.layout_calc_price;
    public static final int layoutOrderSummary = R.layout.layout_order_summary;
    public static final int layoutTariffGroup = R.layout.layout_tariff_group;
    public static final int layoutTariffOption = R.layout.layout_tariff_option;
    public static final int locationIntermediateRow = R.layout.location_intermediate_row;
    public static final int locationRow = R.layout.location_row;
    public static final int locationTopRow = R.layout.location_top_row;
    public static final int main = R.layout.main;
    public static final int menuRow = R.layout.menu_row;
    public static final int messageRow = R.layout.message_row;
    public static final int orderDetails = R.layout.order_details;
    public static final int orderFirstPoint = R.layout.order_first_point;
    public static final int orderInfoRow = R.layout.order_info_row;
    public static final int orderItem = R.layout.order_item;
    public static final int orderNextPoint = R.layout.order_next_point;
    public static final int orderSurcharge = R.layout.order_surcharge;
    public static final int orderTariff = R.layout.order_tariff;
    public static final int prepaymentDetails = R.layout.prepayment_details;
    public static final int statusRow = R.layout.status_row;
    public static final int summaryCompact = R.layout.summary_compact;
    public static final int summaryDetailed = R.layout.summary_detailed;
    public static final int tariffItem = R.layout.tariff_item;
    public static final int tariffRow = R.layout.tariff_row;
    public static final int tariffSummary = R.layout.tariff_summary;
    public static final int threadRow = R.layout.thread_row;
    public static final int timeRow = R.layout.time_row;
    public static final int toastLayout = R.layout.toast_layout;
}
