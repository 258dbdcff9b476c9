/*
 * Holds one weather reading; temperature stays Integer.MIN_VALUE until a provider sets it.
 */
package de.prinomex.ultimateDayDream.modules.weather;

public class WeatherInfo {

    public int temperature = Integer.MIN_VALUE, code;

    public String description;

    @Override
    public String toString() {
        return temperature + "," + code + "," + description;
    }
}
