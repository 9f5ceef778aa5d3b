/*
 * Declares an empty class with no members, fields or behavior.
 */
package com.garrolor.cloud.android.business.credentials

class AuthenticationKeys
