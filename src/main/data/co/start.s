H第一章 出发
M/l1.pak
3/1.m,/t1.i,false,0
0 3,3
>d
<5,d,6,3,false,true,/npc1.s,/win1.s
<1,d,3,3,true,false,,
<2,d,3,3,true,false,,
e3,3,7,8
f true,10,1
r去村外赶走妖怪，再回来见村长。
I
y
;
