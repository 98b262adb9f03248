/*
 * Holds a sku id with a promotional title and text. The class is annotated for field access and
 * each of the three fields as an attribute, so binding goes by these annotations; the accessors
 * only get and set the fields.
 */
package com.prilarex.cards.rest.api;

import com.prilarex.xml.bind.api.annotation.XmlBindAccessType;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessorType;
import com.prilarex.xml.bind.api.annotation.XmlBindAttribute;

@XmlBindAccessorType(XmlBindAccessType.FIELD)
public class SkuDTO
{
    @XmlBindAttribute
    private String promoTitle;
    @XmlBindAttribute
    private String promoText;
    @XmlBindAttribute
    private String skuId;

    public String getPromoTitle() {
        return promoTitle;
    }

    public void setPromoTitle(String promoTitle) {
        this.promoTitle = promoTitle;
    }

    public String getPromoText() {
        return promoText;
    }

    public void setPromoText(String promoText) {
        this.promoText = promoText;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }
}
