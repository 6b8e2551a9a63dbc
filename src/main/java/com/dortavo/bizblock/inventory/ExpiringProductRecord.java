/*
 * Pairs a ProductRecord with a readable time-to-expiry text and a colour status. The one-argument
 * constructor copies the product's expiry date and computes both values once. They are not
 * recomputed by later setExpiryDate or setProduct calls, and the no-argument constructor leaves
 * them null.
 */
package com.dortavo.bizblock.inventory;

import com.dortavo.bizblock.util.DateTimeUtil;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

public class ExpiringProductRecord
{

    private ProductRecord product;
    private Date expiryDate;
    private String status;
    private String timeLeft;

    public static final String ASH = "ash";
    public static final String RED = "red";
    public static final String ORANGE = "orange";
    public static final String BROWN = "brown";
    public static final String BLUE = "blue";

    public ExpiringProductRecord()
    {
    }

    /**
     * product must be non-null, since its expiry date is read here.
     */
    public ExpiringProductRecord(ProductRecord product)
    {
        this.product = product;
        this.expiryDate = product.getExpiryDate();
        calculateTimeLeft();
    }

    public ProductRecord getProduct()
    {
        return product;
    }

    public void setProduct(ProductRecord product)
    {
        this.product = product;
    }

    public Date getExpiryDate()
    {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate)
    {
        this.expiryDate = expiryDate;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getTimeLeft()
    {
        return timeLeft;
    }

    public void setTimeLeft(String timeLeft)
    {
        this.timeLeft = timeLeft;
    }

    /**
     * Compares calendar days in the system time zone, so the time of day does not matter. An
     * expiry on today or earlier gives "Expired" with status ASH, and a null expiry leaves both
     * fields untouched.
     */
    private void calculateTimeLeft()
    {
        if (this.expiryDate != null)
        {
            Date today = DateTimeUtil.getCurrentTimestamp();

            Calendar cal = Calendar.getInstance();
            cal.setTime(this.expiryDate);
            Date expiryDT = cal.getTime();

            LocalDate todayLD = today.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
            LocalDate expiryLD = expiryDT.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();

            if (todayLD.compareTo(expiryLD) < 0)
            {
                this.timeLeft = new String();
                // Period.between splits the gap into years, months and days. For example, 1 year,
                // 2 months and 3 days gives "1 year, 2 months 3 days" and status BLUE.
                Period period = Period.between(todayLD, expiryLD);
                int years = period.getYears();
                int months = period.getMonths();
                int days = period.getDays();
                if (years > 0)
                {
                    this.timeLeft += years;
                    this.timeLeft += (years == 1 ? " year, " : " years, ");
                    this.status = BLUE;
                    if (months > 0)
                    {
                        this.timeLeft += months;
                        this.timeLeft += ((months == 1) ? " month " : " months ");
                    }
                }

                // With under a year left, exactly 1 month gives RED; 1 month plus some days, or 2
                // months, gives ORANGE; 3 to 8 months gives BROWN; 9 to 11 months gives BLUE.
                if (months > 0 && years == 0)
                {
                    this.timeLeft += months;
                    this.timeLeft += ((months == 1) ? " month " : " months ");
                    if (months <= 1 && days == 0)
                    {
                        this.status = RED;
                    }
                    else if (months <= 2)
                    {
                        this.status = ORANGE;
                    }
                    else if (months <= 8)
                    {
                        this.status = BROWN;
                    }
                    else
                    {
                        this.status = BLUE;
                    }
                }

                // Under a month left gives RED, for example "10 days".
                if (months == 0 && years == 0)
                {
                    this.status = RED;
                }

                if (days > 0)
                {
                    this.timeLeft += days;
                    this.timeLeft += ((days == 1) ? " day " : " days ");
                }
                // trim drops the space left after the last unit.
                this.timeLeft = this.timeLeft.trim();
            }
            else
            {
                this.timeLeft = "Expired";
                this.status = ASH;
            }
        }
    }

}
