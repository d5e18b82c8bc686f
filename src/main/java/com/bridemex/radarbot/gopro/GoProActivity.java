package com.bridemex.radarbot.gopro;

import com.bridemex.radarbot.BaseActivity;

/**
 * Adds nothing to BaseActivity; all behavior comes from the base class.
 */
public class GoProActivity extends BaseActivity
{
}
