/*
 * Has no fields, so only the type of an instance carries meaning.
 */
package com.callelor.torrelia.event;

public class UpdateLoginStatus {
}
