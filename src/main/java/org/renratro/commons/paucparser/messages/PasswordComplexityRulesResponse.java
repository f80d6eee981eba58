/*
 * Models the response that carries password complexity rules: a maximum length, a minimum
 * complexity and a minimum length, each held in its own integer element. It extends the generic
 * response and fixes only the subcategory to QueryResponse, inheriting the category. notifyHandler
 * routes the message to the handler's matching method. The getters and setters pass values
 * straight to and from the int elements.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;

public class PasswordComplexityRulesResponse extends PaucGenericResponse
{
  private PullParsableIntType mMaxPasswordLength;
  private PullParsableIntType mMinPasswordComplexity;
  private PullParsableIntType mMinPasswordLength;

  public PasswordComplexityRulesResponse()
  {
    this.mMaxPasswordLength = new PullParsableIntType("maxPasswordLength", true, 
      this);
    this.mMinPasswordComplexity = new PullParsableIntType(
      "minPasswordComplexity", true, this);
    this.mMinPasswordLength = new PullParsableIntType("minPasswordLength", 
      true, this);
  }

  /**
   * Forwards the digest to the superclass, then builds the same three elements as the no-argument
   * constructor, so a new rule field must be added to both.
   */
  public PasswordComplexityRulesResponse(String originalDigest) {
    super(originalDigest);
    this.mMaxPasswordLength = new PullParsableIntType("maxPasswordLength", true, 
      this);
    this.mMinPasswordComplexity = new PullParsableIntType(
      "minPasswordComplexity", true, this);
    this.mMinPasswordLength = new PullParsableIntType("minPasswordLength", 
      true, this);
  }

  public PaucSubCategory getSubCategory()
  {
    return PaucSubCategory.QueryResponse;
  }

  public void notifyHandler(PaucMessageHandler handler) {
    handler.handlePasswordComplexityRulesResponseMessage(this);
  }

  public int getMaxPasswordLength()
  {
    return this.mMaxPasswordLength.getValue();
  }

  public void setMaxPasswordLength(int value)
  {
    this.mMaxPasswordLength.setValue(value);
  }

  /**
   * Like the other two getters, this reads the element's current value on each call; the number is
   * returned as stored, without interpretation here.
   */
  public int getMinPasswordComplexity()
  {
    return this.mMinPasswordComplexity.getValue();
  }

  public void setMinPasswordComplexity(int value)
  {
    this.mMinPasswordComplexity.setValue(value);
  }

  public int getMinPasswordLength()
  {
    return this.mMinPasswordLength.getValue();
  }

  public void setMinPasswordLength(int value)
  {
    this.mMinPasswordLength.setValue(value);
  }
}
