/* Stand-in for the INFOnline measurement library, which no registry here serves. */
package de.infonline.lib;

public enum IOLSessionPrivacySetting { LIN, PIO, ACK }
