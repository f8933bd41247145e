/**
 * Tracks a marker position that start places at 0 in mode 3, otherwise randomly in 0..24 or
 * 75..99, and tests it against up to six typed ranges. start sets state 1, cancel returns only
 * state 1 to 0, and finish sets state 2, clears the owner's input bits and the shared focus.
 */
public final class TimedRangeState
{
    public int state = 0;

    public int mode = -1;

    long startTime;

    long elapsedTime;

    long frameTime;

    public int[] owner;

    public int position;

    // Triples of (low bound, high bound, range type)
    public int[] ranges = new int[0x12];

    public int rangeCount;

    public int rating;

    long duration;

    boolean rising;

    public final void start(int[] owner, int rangeCount, int duration, int mode, int rating)
    {
        this.owner = owner;
        this.rangeCount = rangeCount;
        this.duration = duration;
        this.mode = mode;
        this.rating = rating;
        state = 1;
        startTime = System.currentTimeMillis();
        frameTime = 0L;
        elapsedTime = 0L;
        if(this.mode == 3)
        {
            position = 0;
            if(this.owner == null)
                return;
            // A distance above 3840 starts directly in state 4, which isActive still treats as active.
            if(MathUtil.dist(FieldState.ball, this.owner) > 3840)
                state = 4;
            return;
        }
        int roll;
        // A roll of 37 gives position 12 and a roll of 88 gives 75 + 13 = 88.
        if((roll = MathUtil.nextRandomPositive() % 100) < 50)            
        {
            position = roll % 25;
            return;
        } else
        {
            position = 75 + (roll % 25);
            rising = false;
            return;
        }
    }

    public final void cancel()
    {
        if(state == 1)
            state = 0;
    }

    public final void finish()
    {
        state = 2;
        if(owner != null)
            GameState.bots[owner[12]].lastInputMask &= ~0x190;
        owner = null;
        GameState.focus = null;
    }

    public final int getStatus()
    {
        // State 0 reports the range type under the position, 1 maps to 2 and 2 maps to 3, and it
        // falls through to 1 outside both.
        if(state == 0)
        {
            if(getRangeType() == 1)
                return 2;
            if(getRangeType() == 2)
                return 3;
        }
        if(state == 1 || state == 3 || state == 4)
            return 0;
        return 1;
    }

    public final boolean isActive()
    {
        return state == 1 || state == 4;
    }

    public final int getRangeType()
    {
        for(int i = 0; i < rangeCount; i++)
            if(position >= ranges[i * 3] && position <= ranges[i * 3 + 1])
                return ranges[i * 3 + 2];

        return 0;
    }

    // Signed distance from the position to the nearest range of type 1
    public final int getOffset()
    {
        // 100 remains when no type-1 range lies outside the position; a position inside such a
        // range changes nothing. Position 10 against 20..30 gives -10, and position 35 gives 5.
        int offset = 100;
        for(int k = 0; k < rangeCount; k++)
            if(ranges[k * 3 + 2] == 1)
                if(position < ranges[k * 3])
                {
                    if(MathUtil.abs(offset) > ranges[k * 3] - position)
                        offset = position - ranges[k * 3];
                } else
                if(position > ranges[k * 3 + 1] && MathUtil.abs(offset) > position - ranges[k * 3 + 1])
                    offset = position - ranges[k * 3 + 1];

        if(mode == 1)
        {
            offset = MathUtil.abs(offset);
            // Bit 0x400 marks a position strictly between the first range's high bound and the
            // second range's low bound.
            if(position > ranges[1] && position < ranges[3])
                offset |= 0x400;
        }
        return offset;
    }

    public static int scaleBalance(int value, int balance)
    {
        // Balance 50 gives 0, 100 gives value, and 0 gives -value.
        if(balance <= 100)
            return (balance - 50) * value / 50;
        else
            return value;
    }

    public static int computeAcceleration(int base, int amount, int speed)
    {
        // Speed 5120 makes the divisor 486, so base 20 with amount 243 yields 20 + 243*80/486 =
        // 60.
        if(amount <= 0)
            return base;
        else
            return base + amount * (100 - base) / ((((speed - 5120) << 1) >> 8) + 486);
    }

}
