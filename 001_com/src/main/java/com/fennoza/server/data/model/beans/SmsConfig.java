/*
 * Setting bean that holds a CardboardFishConfig and an SmppConfig. Both can be set through the
 * two-argument constructor or the setters, and neither is checked for null.
 */
package com.fennoza.server.data.model.beans;

public class SmsConfig extends ServerSettingBean
{
    private CardboardFishConfig cardboardFishConfig;
    private SmppConfig smppConfig;

    /**
     * Leaves both configurations null until the setters are called, for code that fills the bean
     * after creating it.
     */
    public SmsConfig()
    {
    }

    public SmsConfig(CardboardFishConfig cardboardFishConfig, SmppConfig smppConfig)
    {
        this.cardboardFishConfig = cardboardFishConfig;
        this.smppConfig = smppConfig;
    }

    public CardboardFishConfig getCardboardFishConfig()
    {
        return cardboardFishConfig;
    }

    public void setCardboardFishConfig(CardboardFishConfig cardboardFishConfig)
    {
        this.cardboardFishConfig = cardboardFishConfig;
    }

    public SmppConfig getSmppConfig()
    {
        return smppConfig;
    }

    public void setSmppConfig(SmppConfig smppConfig)
    {
        this.smppConfig = smppConfig;
    }
}
