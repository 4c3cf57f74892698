/*
 * Callback base whose two no-op run overloads are overridden as needed.
 */
package com.callenor.live;

public class Event
{
    void run(Object param) {};
    void run() {};
}
