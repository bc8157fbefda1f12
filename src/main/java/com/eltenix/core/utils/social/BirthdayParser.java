/*
 * Computes a person's age in whole years from a birth date, either as a Date or as an "MM/dd/yyyy"
 * string.
 */
package com.eltenix.core.utils.social;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BirthdayParser {

    public int getAge(Date date) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        dob.setTime(date);

        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

        // The year difference is reduced by one when today's month and day come before the birth
        // month and day, e.g. a birthday on 30 May 1990 checked on 10 April 2024 gives 34, then 33.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))){
            age--;
        }

        return age;
    }

    public int getAgeFromString(String dob) {
        SimpleDateFormat birthYearFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        try {
            // Backslashes are stripped first, so an escaped value like "05\/20\/1990" parses as
            // "05/20/1990". A parse failure or a null string ends in 0.
            Date date = birthYearFormat.parse(dob.replace("\\", ""));
            return getAge(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
