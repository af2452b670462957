package com.alvetec.viplibrary;

public final class R
{
}
