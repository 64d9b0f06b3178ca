/*
 * Lists the two supplyrelation codes: A when an org supplies the channel, B when another channel
 * does. getValue gives the stored code.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * Who supplies a channel in a channel authorization (field supplyrelation of ocdbd_channel_authorize).
 */
public enum ChannelSupplyRelation {

    SUPPLY_ORG("A"),
    SUPPLY_CHANNEL("B");

    private final String value;

    ChannelSupplyRelation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
