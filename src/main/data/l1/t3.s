3/1.m,/t1.i,false,0
0 17,8
I
;
