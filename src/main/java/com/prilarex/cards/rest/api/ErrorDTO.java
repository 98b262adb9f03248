/*
 * Holds one user-facing error message, bound field by field, with the message written as a binding
 * attribute.
 */
package com.prilarex.cards.rest.api;

import com.prilarex.xml.bind.api.annotation.XmlBindAccessType;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessorType;
import com.prilarex.xml.bind.api.annotation.XmlBindAttribute;

@XmlBindAccessorType(XmlBindAccessType.FIELD)
public class ErrorDTO
{
  @XmlBindAttribute
  private String userMessage;

  public String getUserMessage() {
    return userMessage;
  }

  public void setUserMessage(String userMessage) {
    this.userMessage = userMessage;
  }
}
