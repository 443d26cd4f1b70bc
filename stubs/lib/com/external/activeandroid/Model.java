/*
 * Stand-in for ActiveAndroid's Model (the ORM is not served by any registry). The protocol
 * envelopes extend it and call none of its members, so it is an empty base class.
 */
package com.external.activeandroid;

public abstract class Model {
}
