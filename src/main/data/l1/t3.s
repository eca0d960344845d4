H第一章 出发
3/1.m,/t1.i,false,0
0 17,8
<5,d,6,3,false,true,/npc1.s,/win1.s
I
;
