/*
 * Holds a saved game template for XML binding by field: its settings, the piles laid out on the
 * table and the piles kept as owner piles.
 */
package com.prilarex.cards.impl.games.sandbox.templatedto;

import com.google.common.collect.Lists;
import com.prilarex.cards.rest.api.GameSettingDTO;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessType;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessorType;

import java.util.List;

@XmlBindAccessorType(XmlBindAccessType.FIELD)
public class GameTemplateDTO {
    /**
     * Lists start empty, so a template with no settings or piles still has non-null lists; each
     * setter stores the list it is given as the field.
     */
    private List<GameSettingDTO> settings = Lists.newArrayList();
    private List<PileTemplateDTO> piles = Lists.newArrayList();
    private List<PileTemplateDTO> ownerPiles = Lists.newArrayList();

    public List<PileTemplateDTO> getOwnerPiles() {
        return ownerPiles;
    }

    public void setOwnerPiles(List<PileTemplateDTO> ownerPiles) {
        this.ownerPiles = ownerPiles;
    }

    public List<PileTemplateDTO> getPiles() {
        return piles;
    }

    public void setPiles(List<PileTemplateDTO> piles) {
        this.piles = piles;
    }

    public List<GameSettingDTO> getSettings() {
        return settings;
    }

    public void setSettings(List<GameSettingDTO> settings) {
        this.settings = settings;
    }
}
