/*
 * Seven constants; their declaration order fixes ordinal values 0 through 6.
 */
package org.renratro.commons.paucparser;

public enum PaucSubCategory
{
  Query,
  Response,
  QueryResponse,
  Request,
  ServerAction,
  Notification,
  ActionResponse;
}
